package com.talrazo.framework.cassandra;

import com.talrazo.cassandra.query.CQuery;

/**
 * CassandraConnector Interface.
 *
 *
 */
public interface CassandraConnector {

	/**
	 * This method is used across the queries.
	 *
	 *@param query -the query that has to be executed
	 *
	 * @return CassandraResultSet that has the result that is fetched from the database
	 * @exception Exception if an error occurs while fetching the data from the query
	 *
	 */
	public CassandraResultSet execute(CQuery query) throws Exception;

	/**
	 * Executes the query, using the given validator.
	 * */
	public CassandraResultSet execute(CQuery query, CassandraValidator validator) throws Exception;

}
