/*
 * Switches the process-wide CassandraConstants.isCassandraEnabled flag off or on, and logs each
 * change at SEVERE level so the toggle stands out.
 */
package com.talrazo.cassandra.util;

import java.util.logging.Level;

public class CassandraAccessControl {
    public static void disableCassandraAccess(){
      LoggerUtil.cassandraLogger.log(Level.SEVERE,"DISABLING CASSANDRA ACCESS FOR THIS INSTANCE.");
      CassandraConstants.isCassandraEnabled=false;
    }
    public static void enableCassandraAccess(){
        LoggerUtil.cassandraLogger.log(Level.SEVERE,"ENABLING CASSANDRA ACCESS FOR THIS INSTANCE.");
        CassandraConstants.isCassandraEnabled=true;
    }
}
