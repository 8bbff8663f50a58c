package com.talrazo.framework.cassandra;

import com.datastax.oss.driver.api.core.metadata.Node;

/*
 * Class that provides the metrics information and execution details for the query that has been performed.
 * These are the details that are built while running the query.
 */
public class ExecutionDetails {

	private long bytesTx = 0;

	private long bytesRx = 0;

	private long processingDuration = 0;

	private Node queriedHost = null;

	private String query = "";

	private long queryDuration = 0;

	private long queryEndTime = 0;

	private long queryStartTime = 0;

	private int rowsIterated = 0;

	private Throwable exception = null;

	/**
	 * The private constructor keeps callers from building an instance without query details. The
	 * package-private constructors below are the only way to build one.
	 */
	private ExecutionDetails() {
	}

	/**
	 * rowsIterated defaults to 0, the byte counts to 0 and the exception to null.
	 */
	ExecutionDetails(String query, Node queriedHost, long queryStartTime, long queryEndTime, long queryDuration,
			long processingDuration) {
		this(query, queriedHost, queryStartTime, queryEndTime, queryDuration, processingDuration, 0);
	}

	/**
	 * The byte counts default to 0 and the exception to null, so getQueryException returns null
	 * for instances built this way.
	 */
	ExecutionDetails(String query, Node queriedHost, long queryStartTime, long queryEndTime, long queryDuration,
			long processingDuration, int rowsIterated) {
		this(query, queriedHost, queryStartTime, queryEndTime, queryDuration, processingDuration, rowsIterated, 0, 0,
				null);
	}

	/**
	 * All values are stored as given, with no checks. The durations are not derived from the start
	 * and end times, so they may disagree.
	 */
	ExecutionDetails(String query, Node queriedHost, long queryStartTime, long queryEndTime, long queryDuration,
			long processingDuration, int rowsIterated, long bytesTx, long bytesRx, Throwable exception) {
		this.query = query;
		this.queriedHost = queriedHost;
		this.queryStartTime = queryStartTime;
		this.queryEndTime = queryEndTime;
		this.queryDuration = queryDuration;
		this.processingDuration = processingDuration;
		this.bytesTx = bytesTx;
		this.bytesRx = bytesRx;
		this.exception = exception;
		this.rowsIterated = rowsIterated;
	}

	/**
	 * Returns the {@code Throwable} if the exception has been thrown when running
	 * the query<br>
	 * If no exception is thrown, returns {@code null}
	 *
	 * @return Returns the exception thrown when running the query.
	 */
	public Throwable getQueryException() {
		return exception;
	}

	/**
	 * Returns the number of bytes read returned by the query.
	 * 
	 *
	 * @return Returns the bytes read.
	 */
	public long getBytesRead() {
		return bytesRx;
	}

	/**
	 * Returns the number of bytes sent while running the query.
	 * 
	 *
	 * @return Returns the bytes sent.
	 */
	public long getBytesTransmitted() {
		return bytesTx;
	}

	/**
	 * Returns the duration spent after retrieving the results.
	 *
	 * @return Returns the processing duration.
	 */
	public long getProcessingDuration() {
		return processingDuration;
	}

	/**
	 * Returns the Node object on the queried host<br>
	 * 
	 *
	 * @return Returns the host queried.
	 */
	public Node getQueriedHostObject() {
		return queriedHost;
	}

	/**
	 * Returns the address of the host on which query was executed.<br>
	 * Note:Returns {@code null} if no host is recorded.
	 *
	 * @return Returns the queried host IP.
	 */
	public String getQueriedHost() {
		// Returns null when no host was recorded instead of passing null to AccessWrapper.
		if (queriedHost != null) {
			return AccessWrapper.getHostAddress(queriedHost);
		}
		return null;
	}

	/**
	 * Returns the CQL String representing the query executed.<br>
	 *
	 * @return The executed query as a String.
	 */
	public String getQuery() {
		return query;
	}

	/**
	 * Returns the duration spent to retrieve the query results.<br>
	 *
	 * @return The query execution duration.
	 */
	public long getQueryDuration() {
		return queryDuration;
	}

	/**
	 * Returns the time when the query execution ends.<br>
	 *
	 * @return The query execution end time.
	 */
	public long getQueryEndTime() {
		return queryEndTime;
	}

	/**
	 * Returns the time when the query execution starts.<br>
	 *
	 * @return The query execution start time.
	 */
	public long getQueryStartTime() {
		return queryStartTime;
	}

	/**
	 * Returns the number of rows traversed while iterating the result.<br>
	 * Returns 0 if iteration didn't happen.<br>
	 *
	 * @return Returns the number of rows traversed.
	 */
	public int getRowsIterated() {
		return rowsIterated;
	}

}
