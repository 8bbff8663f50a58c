package com.talrazo.cassandra.config;

/**
 * Answers through the CassConfigReader class named by the caller, which needs a public
 * no-argument constructor.
 */
public class CustomCassConfigReader implements CassConfigReader {
    private final CassConfigReader reader;

    public CustomCassConfigReader(String className) throws Exception {
        reader = (CassConfigReader) Class.forName(className).getDeclaredConstructor().newInstance();
    }

    @Override
    public String getProperty(String key) {
        return reader.getProperty(key);
    }

    @Override
    public String getProperty(String key, String defaultValue) {
        return reader.getProperty(key, defaultValue);
    }
}
