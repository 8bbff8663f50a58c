package com.talrazo.cassandra.query;

import com.datastax.oss.driver.api.core.cql.Statement;
import com.talrazo.cassandra.util.CassandraConstants;
import com.talrazo.cassandra.util.LoggerUtil;

import java.util.logging.Level;

/**
 * To provide the functionalities applicable for all the CQuery object.
 *
 */
public abstract class CQueryAbstract implements CQuery {
    private Consistency consistency;

    /**
     * The level that setConsistency last accepted, or null while the query keeps its default.
     */
    public Consistency getConsistency() {
        return consistency;
    }

    /**
     * To make the sure that the prescribed consistency is used for the query.
     * If not the default consistency will be used for all queries.
     *
     * @param consistency - consistency to be used
     */
    @Override
    public final void setConsistency(Consistency consistency) {
        // A level outside allowedConsistency is only logged. The query keeps the level it already
        // holds, which starts as the default.
        if (CassandraConstants.allowedConsistency.contains(consistency)) {
            this.consistency = consistency;
            resetConsistency(consistency);
        } else {
            LoggerUtil.cassandraLogger.log(Level.INFO, "Unsupported consistency: " + consistency + ". Allowed: " + CassandraConstants.allowedConsistency + " " +
                    "Ensuring default consistency level is used.");
        }
    }

    /**
     * Subclasses override this to apply the level. The base version does nothing, so a subclass
     * without an override ignores every level.
     */
    void resetConsistency(Consistency consistency) {};

    @Override
    public abstract String getKeyspaceName();

    @Override
    public abstract String getTableName();

    @Override
    public abstract Statement getQueryStatement() throws Exception;

    @Override
    public abstract QueryAttributes getQueryAttributes();
}
