/*
 * Two hooks: start takes no arguments, and complete receives an ExecutionDetails instance.
 */
package com.talrazo.framework.cassandra;

public interface CassandraMetricsHandler {
    void start();
    void complete(ExecutionDetails executionDetails);
}
