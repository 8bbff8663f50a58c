/*
 * Checked exception for a validation failure; the message is also kept as the reason.
 */
package com.talrazo.framework.cassandra;

public class CassandraValidationException extends Exception
{
	private static final long	serialVersionUID	= 111L;
	private String reason = null;

	public CassandraValidationException(String message) {
		super(message);
		reason = message;
	}

	public String getReason()
	{
		return reason;
	}
}
