/*
 * Package-private checked exception that reports a parsing error message.
 */
package com.talrazo.framework.cassandra;

class ParsingException extends Exception
{
	private static final long serialVersionUID = 1L;
	/**
	 * Copy of the constructor's message, returned by getReason.
	 */
	private String reason=null;
	public ParsingException(String errorMessage)
	{
		super(errorMessage);
		this.reason=errorMessage;
	}
	
	public String getReason()
	{
		return reason;
	}
}
