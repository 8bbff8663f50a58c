/*
 * Public checked exception declared by PreQueryExecution.process, which keeps its message in a
 * field.
 */
package com.talrazo.framework.cassandra;

public class PreQueryExecutionException extends Exception
{
	
	private static final long serialVersionUID = 111L;
	/**
	 * Holds the same text as getMessage and is returned by getReason.
	 */
	private String reason=null;
	public PreQueryExecutionException(String errorMessage)
	{
		super(errorMessage);
		this.reason=errorMessage;
	}
	
	public String getReason()
	{
		return reason;
	}
}
