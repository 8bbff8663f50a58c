package com.talrazo.cassandra.query;

import com.datastax.oss.driver.api.core.cql.BatchStatementBuilder;
import com.datastax.oss.driver.api.core.cql.PreparedStatement;
import com.datastax.oss.driver.api.core.cql.Statement;
import com.talrazo.cassandra.util.CassandraConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * This will be used only for Prepared Queries
 *
 */
public class PreparedBatch extends CQueryAbstract {

    public List<CQuery> getBatchStatements() {
        return batchStatements;
    }

    BatchStatementBuilder statement = new BatchStatementBuilder(CassandraConstants.getDefaultBatchType());

    List<CQuery> batchStatements = new ArrayList<CQuery>();

    /**
     * To add the PreparedQuery to the batch.
     *
     * @param preparedQuery - queries to be added to the batch
     */
    public void addToBatch(PreparedQuery preparedQuery) {
        batchStatements.add(preparedQuery);
    }

    /**
     * To add the PreparedQuery to the batch.
     * @param preparedQuery - queries to be added to the batch
     */
    public void addToBatch(PreparedQuery... preparedQuery) {
        // Null elements are stored as given and fail later in getQueryStatement.
        for(int i = 0; i < preparedQuery.length; i++) {
            batchStatements.add(preparedQuery[i]);
        }
    }

    @Override
    void resetConsistency(Consistency consistency) {

        statement.setConsistencyLevel(consistency.getConsistency());
    }

    @Override
    public Statement getQueryStatement() throws Exception {
        // Every entry must be a PreparedQuery, or the cast throws ClassCastException. Both
        // addToBatch overloads accept only PreparedQuery. Each build starts from an empty builder
        // that keeps the batch's level.
        statement.clearStatements();
        for(CQuery query : getBatchStatements()) {
            PreparedQuery prepQuery = (PreparedQuery) query;
            List<Object[]> valuesSupported = prepQuery.getValues();
            // A non-null value list binds one statement per row, all from the same prepared
            // statement. Otherwise a single statement is bound from the single-query values.
            if(valuesSupported != null) {
                PreparedStatement prepStatement = prepQuery.getPreparedStatement();
                for(Object[] values : valuesSupported) {
                    statement.addStatement(prepStatement.bind(values));
                }
            } else {
                Object[] singleQueryValues = prepQuery.getSingleQueryValue();
                statement.addStatement(prepQuery.getPreparedStatement().bind(singleQueryValues));
            }
        }
        return statement.build();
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
