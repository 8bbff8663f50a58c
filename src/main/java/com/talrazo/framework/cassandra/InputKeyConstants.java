/*
 * Holds the property keys read for Cassandra settings (custom metrics class name, application
 * credentials, operation-timeout retry count and node blacklist) and two XML attribute names.
 */
package com.talrazo.framework.cassandra;

final class InputKeyConstants {
	
	protected final static String cassMetricClassNameKey = "cassandra.CustomCassandraMetricsClassname";
	protected final static String CASS_AUTH_USER_NAME="cassandra.app.username";
	protected final static String CASS_AUTH_PASS_KEY="cassandra.app.password";
	protected final static String OPERATION_TIMEOUT_RETRY_COUNT="cassandra.operationtimeout.retries";
	protected final static String BLACKLISTED_NODES = "cassandra.blacklist.nodes";
	
	protected final static String XML_ALLOW_QUOTES="allow-quotes";
	protected final static String XML_CASE_SENSITIVE="case-sensitive";

}
