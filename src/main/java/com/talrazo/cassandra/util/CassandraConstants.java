/*
 * Holds process-wide Cassandra client settings as static fields that any code can read or write.
 * Some are plain public fields. Others are private behind getters and setters, some of which parse
 * strings into driver types through Consistency.from or a switch. TTL_UNIT maps time units to
 * seconds for TTL arithmetic.
 */
package com.talrazo.cassandra.util;

import com.datastax.oss.driver.api.core.ConsistencyLevel;
import com.datastax.oss.driver.api.core.cql.BatchType;
import com.datastax.oss.driver.internal.core.ssl.DefaultSslEngineFactory;
import com.talrazo.authentication.CustomSslEngineFactory;
import com.talrazo.cassandra.query.Consistency;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.stream.Collectors;

public class CassandraConstants {
    public static boolean isCassandraEnabled = false;
    public static boolean isCassandraAuthRequired = false;
    public static String cassAuthUserName = "";
    public static String cassAuthPassword = "";

    /**
     * Write consistency for queries that do not override it; UpdateQuery copies it at
     * construction.
     */
    public static ConsistencyLevel defaultConsistency = Consistency.ANY.getConsistency();
    /**
     * Read-side counterpart of defaultConsistency, changed through setDefaultReadConsistency.
     */
    public static ConsistencyLevel defaultReadConsistency = Consistency.ONE.getConsistency();
    public static int defaultMaxReadRetries = 3;
    public static int defaultMaxOperationTimeOutRetries = 2;
    public static Long defaultWaitTimeOnRetryEfforts = 100L;
    public static Long repairWait = 50L;
    public static int defaultRepairRetry = 1;
    public static int defaultMaxWriteRetries = 3;
    public static int sameSessionRetries = 1;

    /**
     * The text "com" followed by the platform separator, for example com/ on Unix-like systems.
     */
    public static String classDir = "com" + File.separator;
    public static String jarDir;
    public static Boolean isBackUpRequired;
    public static String backUpDir;

    public static int jmxPort;
    public static String jmxCassAuthUserName = "";
    public static String jmxCassAuthPassword = "";
    public static boolean isJmxCassAuthEnabled = false;

    public static int fetchSize;
    public static int maxSelectLimit;
    public static int socketConnectTimeout;
    public static int socketReadTimeout;
    /**
     * Boxed and null until set, so unboxing it before a value is assigned throws
     * NullPointerException.
     */
    public static Boolean socketKeepAlive = null;
    public static Boolean socketTcpNoDelay = null;
    public static int poolingOptionsHeartbeatIntervalSeconds;
    public static int poolingOptionsCoreConnectionsPerHost;
    public static int poolingOptionsMaxConnectionsPerHost;
    public static int poolingOptionsIdleTimeoutSeconds;
    public static long queryLoggerLogSlowQueryExceedingLatencyInMillis = 0L;
    public static String protocolVersionName;
    public static String reconnectPolicyName;

    /**
     * Maximum number of characters Utility.truncateQuery keeps from a query.
     */
    public static short queryPrintlength=250;
    public static Boolean allowFiltering = true;


    private static Boolean disableSchemaCreation = false;

    private static BatchType defaultBatchType = BatchType.LOGGED;

    private static int nativeProtocolPort = 9042;

    private static Boolean hostValidationDisabled = false;

    private static int maxQueriesPerBatch = -1;
    private static Boolean sslClientMode = true;
    private static Boolean sslClientAuth = false;

    private static Boolean isReplicaAvoidanceDisabled = false;
    /**
     * Starts as the project's own factory class; useDefaultSSLEngineFactory is the only method
     * here that changes it.
     */
    private static Class<?> sslEngineFactoryClass = CustomSslEngineFactory.class;

    private static Boolean isIndexCreationEnabled = Boolean.TRUE;

    /**
     * Parses the name through Consistency.from and stores the driver level; an UpdateQuery that
     * already exists keeps the level it copied.
     */
    public static void setDefaultConsistency(String consistencyLevel) {
        defaultConsistency = Consistency.from(consistencyLevel).getConsistency();
    }

    public static void setDefaultReadConsistency(String consistencyLevel) {
        defaultReadConsistency = Consistency.from(consistencyLevel).getConsistency();
    }

    /**
     * Accepts exactly UNLOGGED or LOGGED, case-sensitive. Any other string is logged and leaves
     * the current batch type as it is, and null throws NullPointerException from the switch.
     */
    public static void setDefaultBatchType(String batchType) {
        switch (batchType) {
            case "UNLOGGED":
                defaultBatchType = BatchType.UNLOGGED;
                break;
            case "LOGGED":
                defaultBatchType = BatchType.LOGGED;
                break;
            default:
                LoggerUtil.cassandraLogger.log(Level.INFO," Invalid batch type provided. Setting to default LOGGED batch type.");
        }
    }

    public static BatchType getDefaultBatchType() {
        return defaultBatchType;
    }

    public static void setNativeProtocolPort(int port) {
        nativeProtocolPort = port;
    }

    public static int getNativeProtocolPort() {
        return nativeProtocolPort;
    }

    public static void setHostValidationIsDisabled(Boolean hostValidationEnabled) {
        hostValidationDisabled = hostValidationEnabled;
    }

    public static Boolean getHostValidationIsDisabled() {
        return hostValidationDisabled;
    }

    public static int getMaxQueriesPerBatch() {
        return maxQueriesPerBatch;
    }

    public static void setMaxQueriesPerBatch(int maxQueriesPerBatch) {
        CassandraConstants.maxQueriesPerBatch = maxQueriesPerBatch;
    }

    public static void setSslClientMode(Boolean sslClientMode) {
        CassandraConstants.sslClientMode = sslClientMode;
    }

    public static Boolean getSslClientMode() {
        return sslClientMode;
    }

    public static void setSslClientAuth(Boolean sslClientAuth) {
        CassandraConstants.sslClientAuth = sslClientAuth;
    }

    public static Boolean getSslClientAuth() {
        return sslClientAuth;
    }

    public static Class<?> getSslEngineFactoryClass() {
        return sslEngineFactoryClass;
    }

    /**
     * true switches to the driver's DefaultSslEngineFactory, while false keeps whichever class is
     * current, so once switched this method cannot switch back.
     */
    public static void useDefaultSSLEngineFactory(Boolean isDefaultSslFactory)
    {
        sslEngineFactoryClass = isDefaultSslFactory ? DefaultSslEngineFactory.class : sslEngineFactoryClass;
    }

    public static Boolean getIsReplicaAvoidanceDisabled() {
        return isReplicaAvoidanceDisabled;
    }

    public static void setIsReplicaAvoidanceDisabled(Boolean isReplicaAvoidanceDisabled) {
        CassandraConstants.isReplicaAvoidanceDisabled = isReplicaAvoidanceDisabled;
    }

    public static Boolean isIndexCreationEnabled() {
        return isIndexCreationEnabled;
    }

    public static void setIndexCreation(Boolean isIndexCreationEnabled) {
        CassandraConstants.isIndexCreationEnabled = isIndexCreationEnabled;
    }

    /**
     * Splits on commas, trims each part and maps it through Consistency.from into an unmodifiable
     * set. For example, "ANY, ONE" gives the parts "ANY" and "ONE", and repeated names collapse
     * into one entry.
     */
    public static void setAllowedConsistency(String allowedConsistency) {
        CassandraConstants.allowedConsistency = Arrays.stream(allowedConsistency.split(","))
                .map(String::trim)
                .map(Consistency::from)
                .collect(Collectors.toUnmodifiableSet());
    }

    public static Boolean getDisableSchemaCreation() {
        return disableSchemaCreation;
    }

    /**
     * Null, the state before anything assigns isBackUpRequired, counts as true.
     */
    public static Boolean isCassandraBackUpRequired() {
        if (isBackUpRequired != null){
            return isBackUpRequired;
        }
        return true;
    }

    public static void setDisableSchemaCreation(Boolean disableSchemaCreation) {
        CassandraConstants.disableSchemaCreation = disableSchemaCreation;
    }

    /**
     * Starts as every Consistency constant; setAllowedConsistency replaces the whole set.
     */
    public static Set<Consistency> allowedConsistency =  Collections.unmodifiableSet(EnumSet.allOf(Consistency.class));
    public static Set<String> blackListIps = new HashSet<String>();

    /**
     * Seconds per unit: 60, 3600, 86400, and 31536000 for a 365-day year with no leap day.
     */
    private static final int MINUTE_IN_SECONDS = 60;
    private static final int HOUR_IN_SECONDS = MINUTE_IN_SECONDS * 60;
    private static final int DAY_IN_SECONDS = HOUR_IN_SECONDS * 24;
    private static final int YEAR_IN_SECONDS = DAY_IN_SECONDS * 365;

    /**
     * Each constant carries its length in seconds, which UpdateQuery.setTtlInSec multiplies by a
     * count.
     */
    public enum TTL_UNIT {
        SECONDS(1),
        MINUTES(MINUTE_IN_SECONDS),
        HOURS(HOUR_IN_SECONDS),
        DAYS(DAY_IN_SECONDS),
        YEARS(YEAR_IN_SECONDS);

        private int integerValue;

        TTL_UNIT(int value) {
            setIntegerValue(value);
        }

        public int getIntegerValue() {
            return integerValue;
        }

        private void setIntegerValue(int integerValue) {
            this.integerValue = integerValue;
        }
    }



}
