/*
 * Holds the rows and timing values of one query result, together with its paging state and the
 * driver node that served it.
 */
package com.talrazo.framework.cassandra;

import com.datastax.oss.driver.api.core.cql.Row;
import com.datastax.oss.driver.api.core.metadata.Node;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

public  class CassandraResultSet {
	
	long queryStartTime;
	long queryDuration;
	long resultSetProcessTime;
	String pagingState;
	private Node queriedHost = null;
	
	
	public long getQueryStartTime() {
		return queryStartTime;
	}
	public void setQueryStartTime(long queryStartTime) {
		this.queryStartTime = queryStartTime;
	}
	public long getQueryDuration() {
		return queryDuration;
	}
	public void setQueryDuration(long queryDuration) {
		this.queryDuration = queryDuration;
	}
	public long getResultSetProcessTime() {
		return resultSetProcessTime;
	}
	public void setResultSetProcessTime(long resultSetProcessTime) {
		this.resultSetProcessTime = resultSetProcessTime;
	}
	
	/**
	 * The list is created once and never replaced. setData appends, so repeated calls add up rows,
	 * and getData returns this same list.
	 */
	private List<Row> data = new ArrayList<Row>();
	
	public List<Row> getData() {
		return data;
	}
	void setData(List<Row> data) {
		this.data.addAll(data);
	}
	
	public String getPagingState(){
		return pagingState;
	}
	
	public void setPagingState(String pagingState){
		this.pagingState=pagingState;
	}
	
	/**
	 * Setting the queried host
	 */
	public void setQueriedHost(Node host)
	{
		this.queriedHost=host;
	}
	
	/**
	 * Returning hostname of the selected queried host
	 * @return the host name prefixed with "/", or null if no host is set
	 */
	public String getQueriedHost()
	{
		if(queriedHost != null)
		{
			// The node's endpoint is resolved and cast to InetSocketAddress. getHostName may do a
			// reverse name lookup when only an address is known.
			InetSocketAddress inet = (InetSocketAddress) queriedHost.getEndPoint().resolve();
			String hostAddress = inet.getHostName();
			
			// A leading slash is added when missing, e.g. "db1" becomes "/db1".
			if(hostAddress != null && !hostAddress.startsWith("/"))
			{
				hostAddress = "/"+hostAddress;
			}
			
			return hostAddress;
		}
		return null;
	}
	
	/**
	 * Return the host object selected for query
	 * @return queried host
	 */
	public Node getQueriedHostObject()
	{
		return this.queriedHost;
	}
}
