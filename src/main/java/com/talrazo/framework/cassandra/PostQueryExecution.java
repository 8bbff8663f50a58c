/*
 * Callback that is handed a query and its result set and returns nothing.
 */
package com.talrazo.framework.cassandra;

import com.talrazo.cassandra.query.CQuery;

public interface PostQueryExecution 
{
	public void process(CQuery query,CassandraResultSet csResultSet);
}
