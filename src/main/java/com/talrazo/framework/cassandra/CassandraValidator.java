/*
 * Contract for checking a CQuery, returning a Boolean or throwing CassandraValidationException.
 */
package com.talrazo.framework.cassandra;

import com.talrazo.cassandra.query.CQuery;

public interface CassandraValidator
{
	public Boolean verify(CQuery query) throws CassandraValidationException;
	
}
