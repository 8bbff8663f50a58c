/*
 * Collects queries into one driver batch builder and keeps the original CQuery objects in a
 * parallel list. Each add turns the query into a SimpleStatement. getQueryStatement builds a
 * BatchStatement from everything added so far, and a level accepted by setConsistency applies to
 * the whole batch.
 */
package com.talrazo.cassandra.query;

import com.datastax.oss.driver.api.core.cql.BatchStatement;
import com.datastax.oss.driver.api.core.cql.BatchStatementBuilder;
import com.datastax.oss.driver.api.core.cql.SimpleStatement;
import com.datastax.oss.driver.api.core.cql.Statement;
import com.talrazo.cassandra.util.CassandraConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * This will be used only for Unprepared Queries
 */
public class BatchQuery extends CQueryAbstract {

    List<CQuery> batchStatements;

    /**
     * Starts with the configured default batch type and the default consistency until
     * setConsistency replaces the level.
     */
    private BatchStatementBuilder completeBatch = BatchStatement.builder(CassandraConstants.getDefaultBatchType())
            .setConsistencyLevel(CassandraConstants.defaultConsistency);

    public List<CQuery> getBatchStatements() {
        return batchStatements;
    }

    public BatchQuery() {
        batchStatements = new ArrayList<CQuery>();
    }

    /**
     * To add the query to the batch.
     *
     * @param query
     *            - query to be added
     * @throws Exception
     */
    public void addToBatch(CQuery query) throws Exception {
        Statement stmt = query.getQueryStatement();
        if(stmt instanceof SimpleStatement) {
            completeBatch.addStatement((SimpleStatement)stmt);
        }
        else
        {
            // Any other statement kind is re-added as a new statement holding only its query text,
            // so settings carried on the original statement are not kept.
            completeBatch.addStatement(SimpleStatement.newInstance(query.getQueryString()));
        }
        // The list is appended only after the builder accepts the statement, so a query that
        // throws is left out of both.
        batchStatements.add(query);
    }

    /**
     * To get the query count within the batch
     *
     * @return number of queries within the batch
     */
    public int getQueryCount() {
        return completeBatch.getStatementsCount();
    }

    @Override
    void resetConsistency(Consistency consistency) {
        completeBatch.setConsistencyLevel(consistency.getConsistency());
    }

    @Override
    public BatchStatement getQueryStatement() {
        // The builder is not cleared, so each call returns a batch of every statement added up to
        // that point.
        return completeBatch.build();
    }

    @Override
    public String getKeyspaceName() {return null;}

    @Override
    public String getTableName() {return null;}

    @Override
    public QueryAttributes getQueryAttributes() {
        return null;
    }
}
