/*
 * Loads a Java properties file once at construction and answers every lookup from that in-memory
 * copy.
 */
package com.talrazo.cassandra.config;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class DefaultCassConfigReader implements CassConfigReader {
    private final Properties props = new Properties();

    public DefaultCassConfigReader(String propertyFilePath) throws IOException {
        // A missing or unreadable file makes the constructor throw IOException, and because the
        // stream is closed after loading, later edits to the file are not seen.
        try (FileInputStream fis = new FileInputStream(propertyFilePath)) {
            props.load(fis);
        }
    }

    @Override
    public String getProperty(String key, String defaultValue) {
        return props.getProperty(key, defaultValue);
    }

    @Override
    public String getProperty(String key) {
        return props.getProperty(key);
    }

}
