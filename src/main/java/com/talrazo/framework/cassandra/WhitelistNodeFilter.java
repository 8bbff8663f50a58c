/*
 * Decides whether a driver node is on a whitelist of IP address strings, by exact string match
 * against the address text that AccessWrapper gives for the node.
 */
package com.talrazo.framework.cassandra;

import com.datastax.oss.driver.api.core.metadata.Node;
import com.datastax.oss.driver.shaded.guava.common.base.Predicate;
import com.talrazo.cassandra.util.LoggerUtil;

import java.util.List;
import java.util.logging.Level;

class WhitelistNodeFilter implements Predicate<Node> {

    private final List<String> whitelistIps;

    public WhitelistNodeFilter(List<String> whitelistIps) {
        this.whitelistIps = whitelistIps;
    }

    @Override
    public boolean test(Node node) {

    	// A null node is never whitelisted.
    	if (node == null) {
    		LoggerUtil.cassandraLogger.log(Level.SEVERE, "Node is null, excluding from the whitelist.");
    		return false;
		}
    	
        String nodeIp = AccessWrapper.getHostAddress(node);
        boolean included=whitelistIps.contains(nodeIp);
        // Every decision is logged, at SEVERE level, with the node's address.
        LoggerUtil.cassandraLogger.log(Level.SEVERE, "Node IP: " + nodeIp + " Included: " + included);
        return included;
    }

	@Override
	public boolean apply(Node input) {
		return false;
	}
}
