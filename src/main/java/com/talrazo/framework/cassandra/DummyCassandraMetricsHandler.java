/*
 * No-op metrics handler: start and complete do nothing, so metrics are discarded.
 */
package com.talrazo.framework.cassandra;

public class DummyCassandraMetricsHandler implements CassandraMetricsHandler {

	@Override
	public void start() {

	}

	@Override
	public void complete(ExecutionDetails det) {

	}

}
