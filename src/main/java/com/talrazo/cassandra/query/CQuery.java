package com.talrazo.cassandra.query;

import com.datastax.oss.driver.api.core.cql.Statement;
import com.talrazo.framework.cassandra.AccessWrapper;

/**
 * To provide with the common operations to be done with the CQuery interface;
 *
 */
public interface CQuery {

    /**
     * To get the keyspace name for the queries
     *
     * @return keyspace name
     */
    String getKeyspaceName();

    /**
     * * To get the table name for the queries
     *
     * @return table name
     */
    String getTableName();

    /**
     * To get the query string
     *
     * @return query string for the queries
     * @throws Exception
     */
    default String getQueryString() throws Exception {
        // The text comes from getQueryStatement(), so building runs first and any exception from
        // it propagates. Implementations that rebuild their statement on each call rebuild it here
        // too.
        return AccessWrapper.getStatementQueryString( getQueryStatement());
    };

    /**
     * To set the consistency for the queries (Used in Unprepared Queries).
     *
     * @param consistency
     */
    void setConsistency(Consistency consistency);

    /**
     * To get the statement for the queries. (Used in Prepared Queries)
     *
     * @return
     * @throws Exception
     */
    Statement getQueryStatement() throws Exception;

    /**
     * To get the query attributes
     *
     * @return query attributes
     */
    QueryAttributes getQueryAttributes();
}
