/*
 * Receives node state events from the Cassandra driver (add, up, down, remove) and logs each one,
 * adds and ups at INFO and downs and removals at SEVERE. When a notifier is set, each callback
 * also builds a map of the node's hostname, datacenter, rack and IP address through
 * getCommonAlertProps. It then passes that map to the notifier, tagged with the matching
 * AlertType.
 */
package com.talrazo.framework.cassandra;

import com.datastax.oss.driver.api.core.metadata.Node;
import com.datastax.oss.driver.api.core.metadata.NodeStateListener;
import com.talrazo.cassandra.util.LoggerUtil;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.logging.Level;

public class HostListener implements NodeStateListener{
	
	/**
	 * Static, so it is shared by every listener instance; while it is null the callbacks only log.
	 */
	static CassandraNotifier notifierClass;
	
	public HostListener() {
		
	}

	public void onAdd(Node host) {
		LoggerUtil.cassandraLogger.log(Level.INFO, "HOST ADDD=====>" + host.toString());
		if(notifierClass!=null) 
			notifierClass.setAlertDetails(getCommonAlertProps(host),AlertType.ADD);
	}

	public void onDown(Node host) {
		LoggerUtil.cassandraLogger.log(Level.SEVERE, "HOST DOWN=====>" + host.toString());
		if(notifierClass!=null) 
			notifierClass.setAlertDetails(getCommonAlertProps(host),AlertType.DOWN);
	}

	public void onRemove(Node host) {
		LoggerUtil.cassandraLogger.log(Level.SEVERE, "HOST RMVVV=====>" + host.toString());
		if(notifierClass!=null) 
			notifierClass.setAlertDetails(getCommonAlertProps(host),AlertType.REMOVE);
	}

	public void onUp(Node host) {
		LoggerUtil.cassandraLogger.log(Level.INFO, "HOST UP=====>" + host.toString());
		if(notifierClass!=null) 
			notifierClass.setAlertDetails(getCommonAlertProps(host),AlertType.UP);
	}

	/**
	 * The map has four keys: hostname, datacenter, rac (the node's rack) and socketAddress (the
	 * textual IP address). The endpoint is resolved first so an unresolved contact point still
	 * yields an address.
	 */
	HashMap<String, String> getCommonAlertProps(Node hostConfigs) {
		HashMap<String, String> alertItems = new HashMap<String, String>();
		InetSocketAddress inet = (InetSocketAddress) hostConfigs.getEndPoint().resolve();
		// Contact points are kept unresolved (AccessWrapper.getContactPoints), and an unresolved
		// address has no InetAddress.
		if (inet.isUnresolved())
			inet = new InetSocketAddress(inet.getHostString(), inet.getPort());
		alertItems.put("hostname", inet.getHostName());
		alertItems.put("datacenter", hostConfigs.getDatacenter());
		alertItems.put("rac", hostConfigs.getRack());
		alertItems.put("socketAddress", inet.getAddress().getHostAddress());
		return alertItems;
	}


	/**
	 * Only logs, since the listener holds no resources of its own.
	 */
	public void close() throws Exception {
		LoggerUtil.cassandraLogger.log(Level.INFO, "=====HOST CLOSED=====");
	}

}
