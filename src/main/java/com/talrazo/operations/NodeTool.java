/*
 * Runs nodetool-style administration commands against Cassandra nodes over JMX, using the
 * NodeProbe client, and writes the results to a PrintStream that can be swapped in. The fluent
 * selectors includeAllNodesForExecution, includeOnlyCurrentNodeForExecution, setDatacenters and
 * setHosts record the target mode in executeOn. getNodesToExecute turns that mode into a list of
 * NodeToolInfo entries. Most per-node commands then open one short-lived NodeProbe per entry in
 * try-with-resources, report a node's failure as its root cause, and move on to the next node.
 * Cluster status, gossip, table stats and cluster load ignore the target mode and use the
 * constructor host. The static helpers getTableSize and getOwnershipByDc work without an instance.
 */
package com.talrazo.operations;

import com.codahale.metrics.jmx.JmxReporter;
import com.datastax.oss.driver.shaded.guava.common.base.Throwables;
import com.datastax.oss.driver.shaded.guava.common.collect.Maps;
import com.talrazo.cassandra.util.LoggerUtil;
import com.talrazo.cassandra.util.Utility;
import com.talrazo.operations.tools.CompactionStats;
import com.talrazo.operations.tools.CustomTableStats;
import com.talrazo.operations.tools.DescribeCluster;
import com.talrazo.operations.tools.GetLoggingLevels;
import com.talrazo.operations.tools.NetStats;
import com.talrazo.operations.tools.SetLoggingLevel;
import com.talrazo.operations.tools.Status;
import com.talrazo.operations.tools.TableStats;
import com.talrazo.operations.tools.TpStats;

import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.SortedMap;
import java.util.logging.Level;

import javax.management.JMX;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.cassandra.db.compaction.CompactionManagerMBean;
import org.apache.cassandra.db.compaction.OperationType;
import org.apache.cassandra.locator.EndpointSnitchInfoMBean;
import org.apache.cassandra.streaming.StreamState;
import org.apache.cassandra.tools.NodeProbe;
import org.apache.cassandra.tools.nodetool.SetHostStat;

public class NodeTool {
    /**
     * Connection settings shared by every probe this instance opens. The port stays a string and
     * is parsed only at connect time. An empty username selects an unauthenticated JMX connection.
     */
    private String host = "";
    private String port = "7199";
    private String username = "";
    private String password = "";

    /**
     * An empty username selects the two-argument NodeProbe constructor; otherwise both credentials
     * are sent. Username must not be null because isEmpty is called on it. A non-numeric port
     * fails in Integer.parseInt with an unchecked exception that the IOException handler does not
     * catch.
     */
    private static NodeProbe getNodeProbe(String host, String port, String username, String password) {
        NodeProbe nodeClient = null;
        try {
            if (username.isEmpty()) {
                nodeClient = new NodeProbe(host, Integer.parseInt(port));
            } else {
                nodeClient = new NodeProbe(host, Integer.parseInt(port), username, password);
            }
        } catch (IOException ioe) {
            // The IOException is reduced to its innermost cause. The unchecked rethrow puts host,
            // port, cause class and cause message into one readable line, so callers see the real
            // reason (for example a refused connection) instead of a wrapper chain.
            Throwable rootCause = Throwables.getRootCause(ioe);
            throw new RuntimeException(String.format("nodetool: Failed to connect to '%s:%s' - %s: '%s'.", host, port,
                    rootCause.getClass().getSimpleName(), rootCause.getMessage()));
        }

        return nodeClient;
    }

    /**
     * One target node of the multi-node commands (setHosts); it connects through getNodeProbe
     * above, so the error text stays one.
     */
    public static class NodeToolInfo {
        /**
         * Package-visible so the command loops can print the configured host name directly in
         * their output lines.
         */
        final String host;
        private final String port;
        private final String username;
        private final String password;

        public NodeToolInfo(String host, String port, String username, String password) {
            this.host = host;
            this.port = port;
            this.username = username;
            this.password = password;
        }

        /**
         * Opens a new connection on each call; every caller closes it through try-with-resources.
         */
        NodeProbe getNodeProbe() {
            return NodeTool.getNodeProbe(host, port, username, password);
        }

        @Override
        public String toString() {
            // Printing a NodeToolInfo, as printUptime and setIncrementalBackups do, therefore
            // shows only the host name.
            return host;
        }
    }

    private static void printHeader(NodeProbe probe, PrintStream printstream) {
        String nodeHeader = String.format("%n%s (%s - %s)%n", probe.getEndpoint(), probe.getDataCenter(),
                probe.getRack());
        printstream.printf(nodeHeader);
        for (int i = 0; i < nodeHeader.trim().length(); i++) { // the newlines around the header are not underlined
            printstream.print('=');
        }
        printstream.println();
    }

    /**
     * Keeps the default port 7199 and empty credentials, so connections are unauthenticated.
     */
    public NodeTool(String host) {
        this.host = host;
    }

    public NodeTool(String host, String port) {
        this.host = host;
        this.port = port;
    }

    public NodeTool(String host, String port, String username, String password) {
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
    }

    public List<String> getLiveNodes() throws IOException {
        return getLiveNodes(null, false);
    }

    public List<String> getLiveNodes(List<String> datacenters) throws IOException {
        return getLiveNodes(datacenters, false);
    }

    /**
     * With a null or empty datacenters list, the probe's live-node list is returned as is and
     * ignoreMode has no effect. Otherwise the snitch proxy resolves each node's data center.
     * ignoreMode false keeps nodes inside the listed data centers; true keeps the nodes outside
     * them. The live list always comes from the constructor host's view.
     */
    public List<String> getLiveNodes(List<String> datacenters, boolean ignoreMode) throws IOException {
        List<String> resultSet = new ArrayList<>();
        boolean dcSpecific = false;
        if (datacenters != null && !datacenters.isEmpty()) {
            dcSpecific = true;
        }

        try (NodeProbe nodeProbe = getNodeProbe()) {
            List<String> liveNodes = nodeProbe.getLiveNodes(false);
            if (dcSpecific) {
                EndpointSnitchInfoMBean mbean = nodeProbe.getEndpointSnitchInfoProxy();
                for (String node : liveNodes) {
                    String dc = mbean.getDatacenter(node);
                    // The != acts as XOR. Example: datacenters [dc1], node in dc2, ignoreMode true
                    // gives false != true, so the node is added; with ignoreMode false it is
                    // skipped.
                    if (datacenters.contains(dc) != ignoreMode) {
                        resultSet.add(node);
                    }
                }
            } else {
                // The unfiltered branch returns the probe's own list object rather than resultSet.
                resultSet = liveNodes;
            }
        }

        return resultSet;
    }

    /**
     * Target mode read by getNodesToExecute. Only the fluent selector methods change it.
     */
    private enum EXECUTION_OPTIONS {
        CURRENT_NODE, ALL_NODES, LIST_OF_NODES, LIST_OF_DCS
    }

    /**
     * Every command writes here. The default is standard output; setPrintStream redirects it, for
     * example to a buffer for a web page, which is why some messages carry HTML tags.
     */
    private PrintStream printstream = System.out;

    private NodeProbe getNodeProbe() {
        return getNodeProbe(host, port, username, password);
    }

    /**
     * Connects to another host while reusing this instance's port and credentials.
     */
    private NodeProbe getNodeProbe(String host) {
        return getNodeProbe(host, port);
    }

    private NodeProbe getNodeProbe(String host, String port) {
        return getNodeProbe(host, port, username, password);
    }

    /**
     * Turns the target mode into connection entries. ALL_NODES and LIST_OF_DCS ask the constructor
     * host for live nodes through a throwaway NodeTool. They then reuse this instance's port and
     * credentials for every node found, so all nodes must share them. If that lookup cannot
     * connect, the RuntimeException leaves the calling command uncaught.
     */
    private List<NodeToolInfo> getNodesToExecute() throws IOException {
        List<NodeToolInfo> nodesToExecute = new ArrayList<>();
        List<String> listOfnodes = new ArrayList<>();
        switch (executeOn) {
            case CURRENT_NODE:
                nodesToExecute.add(new NodeToolInfo(host, port, username, password));
                break;
            case ALL_NODES:
                listOfnodes = new NodeTool(host, port, username, password).getLiveNodes();
                for (String temp : listOfnodes) {
                    nodesToExecute.add(new NodeToolInfo(temp, port, username, password));
                }
                break;
            case LIST_OF_DCS:
                listOfnodes = new NodeTool(host, port, username, password).getLiveNodes(datacenters, ignoreMode);
                for (String temp : listOfnodes) {
                    nodesToExecute.add(new NodeToolInfo(temp, port, username, password));
                }
                break;
            case LIST_OF_NODES:
                // Returns the caller's own list, not a copy. A null list passes straight through,
                // which is why the commands test for null.
                nodesToExecute = hostList;
                break;
        }
        return nodesToExecute;
    }

    /**
     * Clears the DC filter, explicit host list and ignoreMode so an earlier selection cannot leak
     * into this mode.
     */
    public NodeTool includeAllNodesForExecution() {
        executeOn = EXECUTION_OPTIONS.ALL_NODES;
        datacenters = null;
        hostList = null;
        ignoreMode = false;
        return this;
    }

    /**
     * Returns to the constructor default of a single target: the constructor host.
     */
    public NodeTool includeOnlyCurrentNodeForExecution() {
        executeOn = EXECUTION_OPTIONS.CURRENT_NODE;
        datacenters = null;
        hostList = null;
        ignoreMode = false;
        return this;
    }

    private void printClusterDescription() throws IOException {
        try (NodeProbe nodeProbe = getNodeProbe()) {
            // Describe the cluster
            new DescribeCluster(printstream).execute(nodeProbe);

        }
    }

    /**
     * The outer probe stays open while each helper opens its own connection to the same host, so
     * several connections are active at once. The unreachable, joining and leaving lists are
     * printed only when non-empty. The closing dashed line appears only if at least one list was
     * printed.
     */
    public void printClusterStatus() throws IOException {
        try (NodeProbe nodeProbe = getNodeProbe()) {

            printClusterDescription();
            printReleaseVersion();

            printstream.println("---------------------------------------------------------------");
            boolean printSep = false;
            // Each list is fetched twice, once to test its size and once to print it, so each
            // check means two remote calls.
            if (nodeProbe.getUnreachableNodes(false).size() > 0) {
                printstream.println("<b>UnReachable Nodes" + nodeProbe.getUnreachableNodes(false) + "</b>");
                printSep = true;
            }
            if (nodeProbe.getJoiningNodes(false).size() > 0) {
                printstream.println("Joining Nodes" + nodeProbe.getJoiningNodes(false));
                printSep = true;
            }
            if (nodeProbe.getLeavingNodes(false).size() > 0) {
                printstream.println("Leaving Nodes" + nodeProbe.getLeavingNodes(false));
                printSep = true;
            }
            if (printSep) {
                printstream.println("---------------------------------------------------------------");
            }

            printClusterStatus(null, false);
            printstream.print("<br/>");

            // Checked only after all output is written, so partial output is already on the stream
            // when the exception is thrown.
            if (nodeProbe.isFailed()) {
                throw new RuntimeException("nodetool failed, check server logs");
            }
        }
    }

    /**
     * The only caller passes a null keyspace and no IP resolution; both are handed to Status
     * unchanged.
     */
    private void printClusterStatus(String keyspace, boolean resolveIp) throws IOException {

        try (NodeProbe nodeProbe = getNodeProbe()) {
            Status status = new Status(printstream);
            status.setKeyspace(keyspace);
            status.setResolveIp(resolveIp);
            status.execute(nodeProbe);
        }
    }

    /**
     * Every exception, connection failure included, is written to the stream as a message plus
     * stack trace instead of being thrown, so callers always return normally.
     */
    public void printSeedCSV(final Integer cluster) {
        try (NodeProbe nodeProbe = getNodeProbe()) {
            Status status = new Status(printstream);
            status.setKeyspace(null);
            status.setResolveIp(false);
            status.generateseedCsv(nodeProbe, cluster);
        } catch (Exception e) {
            printstream.print("Exception occured in constructing the available nodes CSV");
            e.printStackTrace(printstream);
        }
    }

    public void printColumnFamilyStats() {
        printColumnFamilyStats(false);
    }

    public void printColumnFamilyStats(boolean humanReadable) {
        printColumnFamilyStats(null, false, humanReadable);
    }

    public void printColumnFamilyStats(List<String> ksCfPair) {
        printColumnFamilyStats(ksCfPair, false, false);
    }

    public void printColumnFamilyStats(List<String> ksCfPair, boolean ignore) {
        printColumnFamilyStats(ksCfPair, ignore, false);
    }

    /**
     * A null table list becomes an empty list before it reaches TableStats. The catch also covers
     * connection failures from getNodeProbe, which end up as stack traces on the stream.
     */
    public void printColumnFamilyStats(List<String> ksCfPair, boolean ignore, boolean humanReadable) {
        try (NodeProbe nodeProbe = getNodeProbe()) {
            TableStats tablestats = new TableStats(printstream);
            ksCfPair = ksCfPair != null ? ksCfPair : new ArrayList<>();
            tablestats.setArguments(ksCfPair, ignore, humanReadable);
            tablestats.execute(nodeProbe);
        } catch (Exception e) {
            e.printStackTrace(printstream);
        }
    }

    /**
     * Same flow as printColumnFamilyStats, with the extra param handed to CustomTableStats along
     * with the table list.
     */
    public void printCustomTableStats(List<String> ksCfPair, String param, boolean ignore, boolean humanReadable) {
        try (NodeProbe nodeProbe = getNodeProbe()) {
            CustomTableStats customTblStat = new CustomTableStats(printstream);
            ksCfPair = ksCfPair != null ? ksCfPair : new ArrayList<>();
            customTblStat.setArguments(ksCfPair, param, ignore, humanReadable);
            customTblStat.execute(nodeProbe);
        } catch (Exception e) {
            e.printStackTrace(printstream);
        }
    }

    public void printCompactionStats() throws IOException {
        printCompactionStats(false);
    }

    /**
     * The standard per-node loop: one connection per target node. A failure prints "Error occured
     * : " with the root cause and the loop continues. A null target list prints a single warning
     * instead.
     */
    public void printCompactionStats(boolean humanReadable) throws IOException {
        List<NodeToolInfo> nodes = getNodesToExecute();

        if (nodes != null) {
            for (NodeToolInfo tempHost : nodes) {

                try (NodeProbe nodeProbe = tempHost.getNodeProbe()) {
                    new CompactionStats(printstream).execute(nodeProbe, humanReadable);
                } catch (Exception e) {

                    Throwable rootCause = Throwables.getRootCause(e);
                    printstream.println("Error occured : " + rootCause);
                }
            }
        } else {
            printstream.println("Host Name should not be null !!");
        }
    }

    /**
     * Prints a header per node, then the throughput without a trailing newline; the next node's
     * header starts with a newline.
     */
    public void printCompactionThroughput() throws IOException {
        List<NodeToolInfo> nodes = getNodesToExecute();

        if (nodes != null) {
            for (NodeToolInfo tempHost : nodes) {

                try (NodeProbe tempProbe = tempHost.getNodeProbe()) {

                    printHeader(tempProbe, printstream);
                    printstream.print("Compaction throughput : " + tempProbe.getCompactionThroughput() + " Mb/Sec");
                } catch (Exception e) {

                    Throwable rootCause = Throwables.getRootCause(e);
                    printstream.println("Error occured : " + rootCause);
                }
            }
        } else {
            printstream.println("Host Name should not be null !!");
        }
    }

    /**
     * Always uses the constructor host, whatever target mode is set.
     */
    public void printGossipInfo() throws IOException {
        try (NodeProbe tempProbe = getNodeProbe()) {
            printHeader(tempProbe, printstream);
            printstream.print(tempProbe.getGossipInfo(false));
        } catch (Exception e) {
            e.printStackTrace(printstream);
        }
    }

    /**
     * Per-node loop that hands each probe to GetLoggingLevels. Failures are reported per node and
     * do not stop the loop.
     */
    public void printLoggingLevels() throws IOException {
        List<NodeToolInfo> nodes = getNodesToExecute();
        if (nodes != null) {
            for (NodeToolInfo tempHost : nodes) {

                try (NodeProbe tempProbe = tempHost.getNodeProbe()) {

                    new GetLoggingLevels(printstream).execute(tempProbe);
                } catch (Exception e) {

                    Throwable rootCause = Throwables.getRootCause(e);
                    printstream.println("Error occured : " + rootCause);
                }

            }
        } else {
            printstream.println("Host Name should not be null !!");
        }
    }

    public void printNetworkStats() throws IOException {
        printNetworkStats(false);
    }

    /**
     * Per-node loop that hands each probe and the humanReadable flag to NetStats.
     */
    public void printNetworkStats(boolean humanReadable) throws IOException {
        List<NodeToolInfo> nodes = getNodesToExecute();
        if (nodes != null) {
            for (NodeToolInfo tempHost : nodes) {

                try (NodeProbe tempProbe = tempHost.getNodeProbe()) {

                    new NetStats(printstream).execute(tempProbe, humanReadable);
                } catch (Exception e) {

                    Throwable rootCause = Throwables.getRootCause(e);
                    printstream.println("Error occured : " + rootCause);
                }
            }
        } else {
            printstream.println("Host Name should not be null !!");
        }
    }

    /**
     * Opens its own short connection just to read the version string.
     */
    private void printReleaseVersion() throws IOException {
        try (NodeProbe nodeProbe = getNodeProbe()) {
            printstream.println("ReleaseVersion: " + nodeProbe.getReleaseVersion());
        }
    }

    /**
     * Unlike the other per-node commands, a connection or MBean failure here is not caught, so it
     * ends the whole loop. Each node without repair activity prints "No REPAIR running.".
     */
    public void printRepairRunningStatus() throws IOException {
        List<NodeToolInfo> nodes = getNodesToExecute();
        if (nodes == null) {
            printstream.println("Host Name should not be null !!");
            return;
        }

        // repairRunning is declared inside the loop, so each node gets its own verdict.
        for (NodeToolInfo nodeIP : nodes) {
            boolean repairRunning = false;
            try (NodeProbe np = nodeIP.getNodeProbe()) {
                printHeader(np, printstream);

                // Check for STREAM-IN to determine REPAIR status
                Set<StreamState> statuses = np.getStreamStatus();
                // Both checks run even after the stream check finds repair, so one node can print
                // two repair lines. Each break only ends the scan of its own list.
                if (!statuses.isEmpty()) {
                    for (StreamState ss : statuses) {
                        // Matching is case-insensitive, on the stream operation's description
                        // text.
                        if (ss.streamOperation.getDescription().toLowerCase().contains("repair")) {
                            printstream.println("Repair Streaming on node=" + nodeIP.host + " , planId=" + ss.planId);
                            repairRunning = true;
                            break;
                        }
                    }
                }

                // Check for VALIDATION Compaction to determine REPAIR Status
                CompactionManagerMBean cm = np.getCompactionManagerProxy();
                for (Map<String, String> c : cm.getCompactions()) {
                    // Compares each running compaction's taskType entry with the name of
                    // OperationType.VALIDATION.
                    if (c.get("taskType").equals(OperationType.VALIDATION.toString())) {
                        printstream.println(
                                "Repair seems to be RUNNING. (VALIDATION Compaction on node=" + nodeIP.host + " found.)");
                        repairRunning = true;
                        break;
                    }
                }
            }
            if (!repairRunning) {
                printstream.println("No REPAIR running.");
            }
        }

    }

    /**
     * Unlike most loops here, a null target list prints nothing at all.
     */
    public void printThreadPoolStats() throws IOException {
        List<NodeToolInfo> nodes = getNodesToExecute();

        if (nodes != null) {
            for (NodeToolInfo tempHost : nodes) {

                try (NodeProbe tempProbe = tempHost.getNodeProbe()) {
                    new TpStats(printstream).execute(tempProbe);
                } catch (Exception e) {
                    Throwable rootCause = Throwables.getRootCause(e);
                    printstream.println("Error occured : " + rootCause);
                }
            }
        }
    }

    /**
     * Target-selection state. datacenters and ignoreMode matter only for LIST_OF_DCS, and hostList
     * only for LIST_OF_NODES.
     */
    private List<String> datacenters;
    private boolean ignoreMode = false;
    private List<NodeToolInfo> hostList;
    private EXECUTION_OPTIONS executeOn = EXECUTION_OPTIONS.CURRENT_NODE;

    /**
     * Stores the caller's list by reference. A null or empty list still selects LIST_OF_DCS, but
     * getLiveNodes then skips filtering, so every live node becomes a target.
     */
    public NodeTool setDatacenters(List<String> dataCenters, boolean ignoreMode) {
        executeOn = EXECUTION_OPTIONS.LIST_OF_DCS;
        this.datacenters = dataCenters;
        this.hostList = null;
        this.ignoreMode = ignoreMode;
        return this;
    }

    /**
     * ignoreMode is left unchanged here; LIST_OF_NODES never reads it.
     */
    public NodeTool setHosts(List<NodeToolInfo> list) {
        executeOn = EXECUTION_OPTIONS.LIST_OF_NODES;
        this.datacenters = null;
        this.hostList = list;
        return this;
    }

    /**
     * Applies the same class qualifier and level to every target node, each over its own
     * connection.
     */
    public void setLoggingLevels(String classQualifier, String level) throws IOException {
        List<NodeToolInfo> nodes = getNodesToExecute();
        if (nodes != null) {
            for (NodeToolInfo tempHost : nodes) {
                try (NodeProbe tempProbe = tempHost.getNodeProbe()) {

                    new SetLoggingLevel(printstream).execute(tempProbe, classQualifier, level);
                } catch (Exception e) {

                    Throwable rootCause = Throwables.getRootCause(e);
                    printstream.println("Error occured : " + rootCause);
                }
            }
        } else {
            printstream.println("Host Name should not be null !!");
        }
    }

    /**
     * Sends the same value to every target node and prints a confirmation after each node
     * succeeds. A null target list prints nothing.
     */
    public void setCompactionThroughput(int compactionThroughput) throws IOException {

        List<NodeToolInfo> nodes = getNodesToExecute();

        if (nodes != null) {

            for (NodeToolInfo tempHost : nodes) {
                try (NodeProbe tempProbe = tempHost.getNodeProbe()) {
                    tempProbe.setCompactionThroughput(compactionThroughput);

                    printstream.print("The compaction throughput has been set to : " + compactionThroughput + "Mb \n\n");
                } catch (Exception e) {
                    Throwable rootCause = Throwables.getRootCause(e);
                    printstream.println("Exception occured : " + rootCause);
                }
            }
        }

    }

    public void printUptime() throws IOException {
        List<NodeToolInfo> nodes = getNodesToExecute();
        if (nodes != null) {
            for (NodeToolInfo tempHost : nodes) {
                try (NodeProbe tempProbe = tempHost.getNodeProbe()) {

                    // getUptime is in milliseconds. Dividing by 1000 gives whole seconds, which
                    // the format splits into days, hours, minutes and seconds. Example: 90061000
                    // ms becomes 90061 s, then 1 day (86400), 3661 left gives 1 h, 61 % 3600 / 60
                    // gives 1 m, and 1 s, printed as "01d 01h 01m 01s".
                    Long time = tempProbe.getUptime() / 1000;

                    printstream.print("The Uptime for: " + tempHost + " is -->" + String.format("%02dd %02dh %02dm %02ds",
                            (time / 86400), (time % 86400 / 3600), (time % 3600 / 60), (time % 60)) + "\n\n");

                } catch (Exception e) {
                    Throwable rootCause = Throwables.getRootCause(e);
                    printstream.println("Exception occured : " + rootCause);
                }
            }
        }
    }

    /**
     * Reads each target node's stream throughput setting and prints one line per node.
     */
    public void printStreamThroughput() throws IOException {
        List<NodeToolInfo> nodes = getNodesToExecute();
        if (nodes != null) {
            for (NodeToolInfo tempHost : nodes) {
                try (NodeProbe tempProbe = tempHost.getNodeProbe()) {
                    printstream.print(
                            "The Stream Throughput for --> " + tempHost.host + " is  " + tempProbe.getStreamThroughput()
                                    + "Mb/s \n\n");
                } catch (Exception e) {
                    Throwable rootCause = Throwables.getRootCause(e);

                    printstream.println("Exception occured : " + rootCause);
                }
            }
        }
    }

    /**
     * Asks every target node for the endpoints of the same key. Each answer is printed without a
     * trailing newline, so consecutive answers run together on one line.
     */
    public void printEndPoints(String keypspace, String cf, String key) throws IOException {
        List<NodeToolInfo> nodes = getNodesToExecute();
        if (nodes != null) {
            for (NodeToolInfo tempHost : nodes) {
                try (NodeProbe tempProbe = tempHost.getNodeProbe()) {
                    printstream.print("The End Points are : " + tempProbe.getEndpoints(keypspace, cf, key));
                } catch (Exception e) {
                    Throwable rootCause = Throwables.getRootCause(e);

                    printstream.println("Exception occured : " + rootCause);
                }
            }
        }
    }

    public void runCleanUp(String keypspace, String cf) throws IOException {
        List<NodeToolInfo> nodes = getNodesToExecute();
        if (nodes != null) {
            // Printed once, before any node is contacted, so it appears even if every node then
            // fails.
            printstream.println("Compaction initiated...Kindly check in stats tab");

            for (NodeToolInfo tempHost : nodes) {
                try (NodeProbe tempProbe = tempHost.getNodeProbe()) {
                    // An empty cf cleans the whole keyspace; otherwise only that table is cleaned.
                    if (!cf.isEmpty()) {
                        tempProbe.forceKeyspaceCleanup(0, keypspace, cf);
                    } else {
                        tempProbe.forceKeyspaceCleanup(0, keypspace);
                    }

                } catch (Exception e) {
                    Throwable rootCause = Throwables.getRootCause(e);

                    printstream.println("Exception occured : " + rootCause);
                }
            }

        }

    }

    /**
     * Mirrors setCompactionThroughput for the stream throughput setting.
     */
    public void setStreamThroughput(int streamThroughput) throws IOException {

        List<NodeToolInfo> nodes = getNodesToExecute();

        if (nodes != null) {

            for (NodeToolInfo tempHost : nodes) {

                try (NodeProbe tempProbe = tempHost.getNodeProbe()) {

                    tempProbe.setStreamThroughput(streamThroughput);
                    printstream.print("The stream throughput has been set to : " + streamThroughput + "Mb \n\n");
                } catch (Exception e) {
                    Throwable rootCause = Throwables.getRootCause(e);

                    printstream.println("Exception occured : " + rootCause);
                }
            }
        }
    }

    public void printUnReachableNode() throws IOException {
        List<NodeToolInfo> nodes = getNodesToExecute();
        if (nodes != null) {
            for (NodeToolInfo tempHost : nodes) {
                try (NodeProbe tempProbe = tempHost.getNodeProbe()) {
                    // Each target reports unreachable nodes from its own gossip view. Nodes with
                    // an empty list print nothing, so a healthy cluster produces no output.
                    List<String> unReachableNodes = tempProbe.getUnreachableNodes(false);

                    if (!unReachableNodes.isEmpty()) {
                        printstream.print(unReachableNodes + "\n\n");
                    }

                } catch (Exception e) {

                    Throwable rootCause = Throwables.getRootCause(e);

                    printstream.println("Exception occured : " + rootCause);
                }
            }
        }
    }

    /**
     * Uses the given host with this instance's port and credentials. Connection errors propagate
     * to the caller.
     */
    public String getClusterName(String host) throws Exception {
        try (NodeProbe tempProbe = getNodeProbe(host)) {
            return tempProbe.getClusterName();
        }
    }

    public void printClusterLoad() {
        printClusterLoad(false);
    }

    /**
     * Each entry prints as the key followed by its value right-aligned in an 80-character field,
     * with blank lines around it. Entry order follows the HashMap and is not sorted. A null map,
     * meaning getClusterLoad failed, prints a fixed message.
     */
    public void printClusterLoad(boolean aggregate) {
        try {
            Map<String, Double> loadMap = getClusterLoad(aggregate);

            StringBuilder result = new StringBuilder();
            if (loadMap != null) {
                for (Entry<String, Double> entry : loadMap.entrySet()) {
                    result.append(String.format("%n%s%80s%n", entry.getKey(), entry.getValue()));
                }
                printstream.print(result.toString());
            } else {
                printstream.print("Problem processing the request");
            }
        } catch (Exception e) {
            LoggerUtil.cassandraLogger.log(Level.SEVERE, "The exception is ", e);
            printstream.print("Exception is " + LoggerUtil.getStackTrace(e));
        }

    }

    /**
     * One connection to the constructor host reads the whole cluster's load map, keyed by
     * endpoint. Each load string goes through Utility.getNodeLoadSizeInMegaBytes and is summed.
     * Non-aggregate calls return the per-endpoint map. Aggregate calls return TOTAL_DATA_SIZE and
     * NUMBER_OF_NODES, for example 100.0 + 50.5 giving 150.5 and 2.0. Any exception is logged and
     * yields null.
     */
    public Map<String, Double> getClusterLoad(boolean aggregate) {
        Map<String, Double> result = new HashMap<>();

        double totalDU = 0;
        int numberOfNodes = 1;

        try (NodeProbe tempProbe = getNodeProbe(host)) {
            Map<String, Double> nodeLoad = new HashMap<>();

            Map<String, String> loadMap = tempProbe.getLoadMap(false);
            // The starting value of 1 is always overwritten, so an empty load map reports 0 nodes.
            numberOfNodes = loadMap.size();

            for (Entry<String, String> entry : loadMap.entrySet()) {
                double sizeInBytes = Utility.getNodeLoadSizeInMegaBytes(entry.getValue());
                nodeLoad.put(entry.getKey(), sizeInBytes);
                totalDU += sizeInBytes;
            }

            if (aggregate) {
                result.put("TOTAL_DATA_SIZE", totalDU);
                result.put("NUMBER_OF_NODES", (double) numberOfNodes);
            } else
                return nodeLoad;

            return result;

        } catch (Exception e) {
            LoggerUtil.cassandraLogger.log(Level.SEVERE, "The exception is ", e);
            return null;
        }
    }

    public void printTableLoadInCluster(List<String> keyspaceDotTableName) {
        printTableLoadInCluster(keyspaceDotTableName, false);
    }

    /**
     * Same output layout and null handling as printClusterLoad, applied to the per-table sizes.
     */
    public void printTableLoadInCluster(List<String> keyspaceDotTableName, boolean aggregate) {
        try {
            Map<String, Double> tableLoadMap = getTableLoadInCluster(keyspaceDotTableName, aggregate);

            StringBuilder result = new StringBuilder();

            if (tableLoadMap != null) {
                for (Entry<String, Double> entry : tableLoadMap.entrySet()) {
                    result.append(String.format("%n%s%80s%n", entry.getKey(), entry.getValue()));
                }
                printstream.print(result.toString());
            } else {
                printstream.print("Problem processing the request");
            }
        } catch (Exception e) {
            LoggerUtil.cassandraLogger.log(Level.SEVERE, "The exception is ", e);
            printstream.print("Exception is " + LoggerUtil.getStackTrace(e));
        }
    }

    /**
     * Follows the target mode, unlike getClusterLoad. One CustomTableStats configured with the
     * table list is reused for every node. Results are keyed by the endpoint the probe reports,
     * not by the configured host. A null target list fails at size() and the outer catch returns
     * null.
     */
    public Map<String, Double> getTableLoadInCluster(List<String> keyspaceDotTableName, boolean aggregate) {
        try {
            List<NodeToolInfo> nodes = getNodesToExecute();
            CustomTableStats customTableStat = new CustomTableStats();
            customTableStat.setArguments(keyspaceDotTableName, false);

            Map<String, Double> aggregatedResult = new HashMap<>();

            Map<String, Double> nodeDu = new HashMap<>();

            double totalDiskUsage = 0;
            int nodeCnt = nodes.size();

            for (NodeToolInfo tempHost : nodes) {
                double du = 0;

                try (NodeProbe tempProbe = tempHost.getNodeProbe()) {

                    du = Utility.convertTablesLoadSizeInMbFromBytes(customTableStat.getAggregatedTablesDataSize(tempProbe));
                    nodeDu.put(tempProbe.getEndpoint(), du);
                } catch (Exception e) {
                    LoggerUtil.cassandraLogger.log(Level.SEVERE, "The exception is", e);
                    // A node that fails is logged and dropped from the node count. Its du stays 0,
                    // so it adds nothing to the total. Example: 3 targets with one failing gives
                    // NUMBER_OF_NODES 2.0 and the sum of the other two.
                    nodeCnt--;
                }
                totalDiskUsage += du;
            }

            if (!aggregate)
                return nodeDu;
            aggregatedResult.put("TABLE_SIZE_IN_CLUSTER", totalDiskUsage);
            aggregatedResult.put("NUMBER_OF_NODES", (double) nodeCnt);
            return aggregatedResult;

        } catch (Exception e) {
            LoggerUtil.cassandraLogger.log(Level.SEVERE, "The exception thrown is ", e);
            return null;
        }
    }

    /**
     * Sets the flag on each target node and prints the configured host through
     * NodeToolInfo.toString.
     */
    public void setIncrementalBackups(Boolean enable) throws IOException {
        List<NodeToolInfo> nodes = getNodesToExecute();
        if (nodes != null) {
            for (NodeToolInfo tempHost : nodes) {
                try (NodeProbe tempProbe = tempHost.getNodeProbe()) {
                    tempProbe.setIncrementalBackupsEnabled(enable);
                    if (enable) {
                        printstream.println("Incremental backups Has been ENABLED for : " + tempHost);
                    } else
                        printstream.println("Incremental backups Has been DISABLED for : " + tempHost);
                } catch (Exception e) {
                    Throwable rootCause = Throwables.getRootCause(e);

                    printstream.println("Exception occured : " + rootCause);
                }
            }
        }

    }

    /**
     * Reports the endpoint each probe gives back rather than the configured host name.
     */
    public void checkIncrementalBackupsForNodes() throws IOException {
        List<NodeToolInfo> nodes = getNodesToExecute();
        if (nodes != null) {
            for (NodeToolInfo tempHost : nodes) {
                try (NodeProbe tempProbe = tempHost.getNodeProbe()) {
                    if (tempProbe.isIncrementalBackupsEnabled()) {
                        printstream.println("Incremental backups is ENABLED for : " + tempProbe.getEndpoint());
                    } else
                        printstream.println("Incremental backups is DISABLED for : " + tempProbe.getEndpoint());
                } catch (Exception e) {
                    Throwable rootCause = Throwables.getRootCause(e);

                    printstream.println("Exception occured : " + rootCause);
                }
            }
        }
    }

    public void setPrintStream(PrintStream printstream) {
        this.printstream = printstream;
    }

    /**
     * Ignores both the target mode and the constructor host. The host argument is split on commas
     * with optional surrounding whitespace, so "a, b ,c" gives a, b and c. A node whose
     * PendingTasks metric is above zero is skipped by throwing inside the try. The catch turns
     * that into a per-node message ending in "<br>" and moves on to the next host.
     */
    public void runCompactionWithCheck(String host, String keypspace, String cf, String override) throws IOException {
        List<String> nodes = Arrays.asList(host.split("\\s*,\\s*"));
        if (nodes != null) {
            for (String tempHost : nodes) {
                try (NodeProbe tempProbe = getNodeProbe(tempHost)) {
                    if ((int) tempProbe.getCompactionMetric("PendingTasks") > 0) {
                        throw new Exception("Already Compaction is running on Node:" + tempHost);
                    } else {
                        tempProbe.forceKeyspaceCompaction(true, keypspace, cf);
                    }

                } catch (Exception e) {
                    Throwable rootCause = Throwables.getRootCause(e);

                    printstream.println("Exception occured : " + rootCause + "<br>");
                }
            }

        }

    }

    /**
     * Starts the native protocol transport on each target and confirms per node with the
     * configured host.
     */
    public void setEnableBinaryNativeTransport() throws IOException {
        List<NodeToolInfo> nodes = getNodesToExecute();

        if (nodes != null) {
            for (NodeToolInfo tempHost : nodes) {

                try (NodeProbe tempProbe = tempHost.getNodeProbe()) {

                    tempProbe.startNativeTransport();
                    printstream.println("Native transport (binary) has been ENABLED for : " + tempHost.host);
                } catch (Exception e) {

                    Throwable rootCause = Throwables.getRootCause(e);
                    printstream.println("Exception occured : " + rootCause);
                }
            }
        } else {
            printstream.println("Host Name should not be null !!");
        }
    }

    /**
     * Prints one ENABLED or DISABLED line per target node from isNativeTransportRunning.
     */
    public void getBinaryNativeTransportStatus() throws IOException {
        List<NodeToolInfo> nodes = getNodesToExecute();

        if (nodes != null) {
            for (NodeToolInfo tempHost : nodes) {

                try (NodeProbe tempProbe = tempHost.getNodeProbe()) {

                    boolean isRunning = tempProbe.isNativeTransportRunning();
                    printstream.println(tempHost.host + " : Native transport (binary) is "
                            + (isRunning ? "ENABLED" : "DISABLED"));
                } catch (Exception e) {

                    Throwable rootCause = Throwables.getRootCause(e);
                    printstream.println("Exception occured : " + rootCause);
                }
            }
        } else {
            printstream.println("Host Name should not be null !!");
        }
    }

    /**
     * Static and independent of any instance: always connects to JMX port 7199 and takes
     * credentials as a raw array, with null meaning none. A malformed URL is thrown to the caller.
     * Any failure after that is logged, and the map is returned holding only the tables read
     * before the failure.
     */
    public static HashMap<String, Double> getTableSize(String nodeIp, String[] creds, String[] jmx_obj_name)
            throws Exception {
        // Brackets are for IPv6 addresses only; Java's RMI URL parsing refuses them around IPv4.
        JMXServiceURL jmxUrl = new JMXServiceURL(String.format("service:jmx:rmi:///jndi/rmi://%s:%d/jmxrmi",
                nodeIp.contains(":") ? "[" + nodeIp + "]" : nodeIp, 7199));

        Map<String, Object> env = new HashMap<>();
        if (creds != null) {
            env.put(JMXConnector.CREDENTIALS, creds);
        }

        HashMap<String, Double> tableSize = new HashMap<>();
        try (JMXConnector jmxc = JMXConnectorFactory.connect(jmxUrl, env)) {
            MBeanServerConnection mbeanServerConn = jmxc.getMBeanServerConnection();
            JmxReporter.JmxCounterMBean[] counterBean = new JmxReporter.JmxCounterMBean[jmx_obj_name.length];

            for (int j = 0; j < jmx_obj_name.length; j++) {
                // Names take the form keyspace.table. "ks1.users" reads the counter with
                // keyspace=ks1 and scope=users, and is stored under the original "ks1.users". A
                // name without a dot fails on value[1] and ends the loop through the catch.
                String[] value = jmx_obj_name[j].split("\\.");

                counterBean[j] = JMX.newMBeanProxy(mbeanServerConn,
                        new ObjectName("org.apache.cassandra.metrics:type=ColumnFamily,keyspace=" + value[0] + ",scope="
                                + value[1] + ",name=TotalDiskSpaceUsed"),
                        JmxReporter.JmxCounterMBean.class);
                tableSize.put(jmx_obj_name[j], (double) counterBean[j].getCount());
            }
        } catch (Exception ex) {
            LoggerUtil.cassandraLogger.log(Level.SEVERE, "The exception thrown is ", ex);
        }
        return tableSize;
    }

    /**
     * Groups token-to-endpoint entries by each endpoint's data center, found through the snitch
     * proxy. The TreeMap keeps data centers sorted by name. A SetHostStat with the caller's
     * resolveIp setting is created the first time a data center appears. An UnknownHostException
     * raised inside the loop is rethrown unchecked.
     */
    public static SortedMap<String, SetHostStat> getOwnershipByDc(NodeProbe probe, boolean resolveIp,
                                                                  Map<String, String> tokenToEndpoint, Map<InetAddress, Float> ownerships) {
        SortedMap<String, SetHostStat> ownershipByDc = Maps.newTreeMap();
        EndpointSnitchInfoMBean epSnitchInfo = probe.getEndpointSnitchInfoProxy();
        try {
            for (Map.Entry<String, String> tokenAndEndPoint : tokenToEndpoint.entrySet()) {
                String dc = epSnitchInfo.getDatacenter(tokenAndEndPoint.getValue());
                if (!ownershipByDc.containsKey(dc))
                    ownershipByDc.put(dc, new SetHostStat(resolveIp));
                ownershipByDc.get(dc).add(tokenAndEndPoint.getKey(), tokenAndEndPoint.getValue(), ownerships);
            }
        } catch (UnknownHostException e) {
            throw new RuntimeException(e);
        }
        return ownershipByDc;
    }

}
