/*
 * Prepares a CQL query once, when constructed, through an AccessWrapper for the given keyspace,
 * and keeps the resulting driver PreparedStatement; any failure is thrown from the constructor.
 */
package com.talrazo.framework.cassandra;

import com.datastax.oss.driver.api.core.cql.PreparedStatement;

public class PrepareStatement {
	
	PreparedStatement prepStatement;
	
	public PreparedStatement getPreparedStatement() {
		return prepStatement;
	}

	public PrepareStatement(String keyspace,String query) throws Exception {
		AccessWrapper wrapper = new AccessWrapper(keyspace);
		prepStatement = wrapper.getPreparedStatement(query);
	}
}
