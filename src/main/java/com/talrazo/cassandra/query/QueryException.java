/*
 * Checked exception for query errors; getReason returns the same message passed to the
 * constructor.
 */
package com.talrazo.cassandra.query;

public class QueryException extends Exception
{

	private static final long	serialVersionUID	= 1L;
	private String		reason			= null;

	public QueryException(String message)
	{

		super(message);
		reason = message;
	}

	public String getReason()
	{
		return reason;
	}

}
