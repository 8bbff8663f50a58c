/*
 * Callback that is handed a query and can signal failure by throwing PreQueryExecutionException.
 */
package com.talrazo.framework.cassandra;

import com.talrazo.cassandra.query.CQuery;

public interface PreQueryExecution 
{
	public void process(CQuery query) throws PreQueryExecutionException;

}
