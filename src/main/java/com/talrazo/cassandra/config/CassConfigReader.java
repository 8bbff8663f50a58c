/*
 * A read-only key lookup over string settings, where a null value counts as an absent key.
 */
package com.talrazo.cassandra.config;

public interface CassConfigReader {
    String getProperty(String key);
    String getProperty(String key, String defaultValue);
    default boolean containsKey(String key) {
        return getProperty(key, null) != null;
    }
}
