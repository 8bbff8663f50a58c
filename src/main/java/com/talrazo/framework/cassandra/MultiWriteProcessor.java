/*
 * Declares a callback that, given a query, returns a set of cluster names.
 */
package com.talrazo.framework.cassandra;

import com.talrazo.cassandra.query.CQuery;

import java.util.Set;

public interface MultiWriteProcessor 
{
	public Set<String> getClusterNames(CQuery query);
}
