/*
 * Checked exception that keeps its reason string and returns it through getReason.
 */
package com.talrazo.framework.cassandra;

class StartUpException extends Exception {

	private static final long serialVersionUID = 1L;
	private String reason = null;
	public StartUpException(String reason) {
		super(reason);
		this.reason = reason;
	}
	public String getReason() {
		return reason;
	}
}
