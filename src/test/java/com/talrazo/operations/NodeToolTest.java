/*
 * Drives NodeTool over JMX against the local nodes and compares what it prints or returns with
 * what a NodeProbe on node 1 reports directly. The setup creates tool_ks.t, turns off
 * auto-compaction and inserts 20 rows, flushing after every tenth so the table holds at least two
 * SSTables; the shared probe is closed after all tests. printed builds a NodeTool for node 1,
 * redirects its output into a buffer, applies a targeting step, runs one command and returns the
 * captured text. The tests cover the cluster view, table statistics and load, compaction and
 * cleanup, node settings, and how host and data-centre targeting picks the nodes, including
 * refusal messages.
 */
package com.talrazo.operations;

import static com.talrazo.framework.cassandra.LocalNode.cql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.cassandra.tools.NodeProbe;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * NodeTool over JMX against the local nodes (node 1: JMX 127.0.0.1:7199, node 2: 7200).
 */
class NodeToolTest {
    static final String HOST = "127.0.0.1";
    /**
     * Ports are kept as strings because NodeTool and NodeToolInfo take them that way; the probe
     * parses the same value.
     */
    static final String PORT = "7199";
    static final String SECOND_NODE_PORT = "7200";
    /**
     * One probe opened in tableWithRows, shared by all tests for expected values, and closed in
     * closeProbe.
     */
    static NodeProbe probe;

    @BeforeAll
    static void tableWithRows() throws Exception {
        cql("CREATE KEYSPACE IF NOT EXISTS tool_ks WITH replication = {'class': 'SimpleStrategy', 'replication_factor': 1}");
        cql("CREATE TABLE IF NOT EXISTS tool_ks.t (id bigint PRIMARY KEY, name text)");
        // The probe has to exist before auto-compaction is disabled through it and before the
        // flushes below.
        probe = new NodeProbe(HOST, Integer.parseInt(PORT));
        // The node would merge the flushed SSTables itself; the compaction test merges them.
        probe.disableAutoCompaction("tool_ks", "t");
        for (long id = 1; id <= 20; id++) {
            cql("INSERT INTO tool_ks.t (id, name) VALUES (?, ?)", id, "row" + id);
            // The flush runs at ids 10 and 20, so the rows land in two SSTables of ten rows each,
            // which compactionAndCleanup counts at 360.
            if (id % 10 == 0) {
                probe.forceKeyspaceFlush("tool_ks", "t");
            }
        }
    }

    @AfterAll
    static void closeProbe() throws Exception {
        // Closes the shared JMX connection once all tests have run.
        probe.close();
    }

    /**
     * Like Consumer but allowed to throw checked exceptions, so NodeTool methods that throw can be
     * passed as method references.
     */
    interface Command {
        void run(NodeTool tool) throws Exception;
    }

    /** What a command prints, run on a NodeTool for node 1 set up by the given targeting. */
    static String printed(Consumer<NodeTool> targeting, Command command) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        NodeTool tool = new NodeTool(HOST, PORT);
        // The print stream writes into the in-memory buffer, so everything the command prints is
        // returned as a string.
        tool.setPrintStream(new PrintStream(out, true));
        // Targeting runs before the command so the chosen hosts or data centres are in force when
        // the command executes.
        targeting.accept(tool);
        command.run(tool);
        return out.toString();
    }

    static String printed(Command command) throws Exception {
        // A no-op targeting keeps the tool as constructed, aimed only at node 1.
        return printed(tool -> { }, command);
    }

    static long diskSpaceUsed() {
        // The metric is returned as Object and cast to Long; it is the total bytes on disk for the
        // table.
        return (Long) probe.getColumnFamilyMetric("tool_ks", "t", "TotalDiskSpaceUsed");
    }

    @Test
    void clusterView() throws Exception {
        String status = printed(NodeTool::printClusterStatus);
        assertTrue(status.contains("Name: TestCluster"), status);
        assertTrue(status.contains("ReleaseVersion: " + probe.getReleaseVersion()), status);
        // UN is the up-and-normal status code that nodetool status puts before a node's address.
        assertTrue(status.contains("UN  127.0.0.1"), status);
        // With a null argument, the seed list prints as comma-separated values; a single seed
        // gives just its address and a line separator.
        assertEquals("127.0.0.1" + System.lineSeparator(), printed(tool -> tool.printSeedCSV(null)));

        NodeTool tool = new NodeTool(HOST, PORT);
        assertEquals("TestCluster", tool.getClusterName(HOST));
        assertEquals(List.of("127.0.0.1"), tool.getLiveNodes());
        assertEquals(List.of("127.0.0.1"), tool.getLiveNodes(List.of("datacenter1")));
        // With true as the extra flag, the same data-centre list gives no nodes, matching the
        // empty output at 396.
        assertEquals(List.of(), tool.getLiveNodes(List.of("datacenter1"), true));
        // No node is unreachable, so nothing is printed.
        assertEquals("", printed(NodeTool::printUnReachableNode));
        assertTrue(printed(NodeTool::printGossipInfo).contains("STATUS"));
        // The third argument is the partition key; on a one-node cluster its only replica is the
        // local node.
        assertEquals("The End Points are : [/127.0.0.1]", printed(t -> t.printEndPoints("tool_ks", "t", "1")));
        // getOwnershipByDc groups token ownership by data centre; the single-node cluster yields
        // only datacenter1.
        assertEquals(List.of("datacenter1"), List.copyOf(NodeTool.getOwnershipByDc(probe, false,
                probe.getTokenToEndpointMap(false), probe.getOwnership()).keySet()));
    }

    @Test
    void tableStatistics() throws Exception {
        long bytes = diskSpaceUsed();
        // Positive because the two flushes in setup wrote SSTables to disk.
        assertTrue(bytes > 0);
        String stats = printed(tool -> tool.printColumnFamilyStats(List.of("tool_ks.t")));
        assertTrue(stats.contains("Keyspace: tool_ks") && stats.contains("Table: t"), stats);
        assertTrue(stats.contains("Space used (total): " + bytes), stats);
        assertTrue(printed(tool -> tool.printColumnFamilyStats(List.of("tool_ks.t"), false, true)).contains("Space used (total): "));
        // With true as the second argument, the keyspace-only filter prints no Keyspace: tool_ks
        // header.
        assertTrue(!printed(tool -> tool.printColumnFamilyStats(List.of("tool_ks"), true)).contains("Keyspace: tool_ks"));
        assertEquals("tool_ks.t TotalDiskSpaceUsed: " + bytes + System.lineSeparator(),
                printed(tool -> tool.printCustomTableStats(List.of("tool_ks.t"), "TotalDiskSpaceUsed", false, false)));

        // Converts bytes to megabytes by dividing by 1024 × 1024; for example 2097152 bytes gives
        // 2.0.
        double megabytes = bytes / 1048576.0;
        NodeTool tool = new NodeTool(HOST, PORT);
        // With true, the load comes back as a cluster summary with table size and node count; with
        // false, as one entry per host.
        assertEquals(Map.of("TABLE_SIZE_IN_CLUSTER", megabytes, "NUMBER_OF_NODES", 1.0), tool.getTableLoadInCluster(List.of("tool_ks.t"), true));
        assertEquals(Map.of("127.0.0.1", megabytes), tool.getTableLoadInCluster(List.of("tool_ks.t"), false));
        assertTrue(printed(t -> t.printTableLoadInCluster(List.of("tool_ks.t"), true)).contains("TABLE_SIZE_IN_CLUSTER"));
        assertEquals(1.0, tool.getClusterLoad(true).get("NUMBER_OF_NODES"));
        assertTrue(tool.getClusterLoad(false).get("127.0.0.1") > 0);
        assertTrue(printed(t -> t.printClusterLoad(true)).contains("TOTAL_DATA_SIZE"));
        // The static form returns the size in bytes as a double keyed by table name, here with
        // null for the second argument.
        assertEquals(Map.of("tool_ks.t", (double) bytes), NodeTool.getTableSize(HOST, null, new String[] {"tool_ks.t"}));
    }

    @Test
    void compactionAndCleanup() throws Exception {
        // (?s) lets .* span lines, so the pattern finds pending tasks followed by 0 anywhere in
        // the output.
        assertTrue(printed(NodeTool::printCompactionStats).matches("(?s).*pending tasks\\s+0\\s.*"));
        int throughput = probe.getCompactionThroughput();
        assertTrue(printed(NodeTool::printCompactionThroughput).contains("Compaction throughput : " + throughput + " Mb/Sec"));
        // Raises throughput by 8 and checks it through the probe; 358 restores the old value so
        // the node keeps its setting.
        printed(tool -> tool.setCompactionThroughput(throughput + 8));
        assertEquals(throughput + 8, probe.getCompactionThroughput());
        printed(tool -> tool.setCompactionThroughput(throughput));

        // At least two live SSTables must exist from the setup flushes before a compaction can be
        // seen to merge them.
        assertTrue((Integer) probe.getColumnFamilyMetric("tool_ks", "t", "LiveSSTableCount") >= 2);
        // A successful run prints nothing and merges to one SSTable; with auto-compaction left on,
        // the node could already have merged them.
        assertEquals("", printed(tool -> tool.runCompactionWithCheck(HOST, "tool_ks", "t", null)));
        assertEquals(1, probe.getColumnFamilyMetric("tool_ks", "t", "LiveSSTableCount"));
        // Cleanup prints only its start message and the test does not wait for it to finish.
        assertEquals("Compaction initiated...Kindly check in stats tab" + System.lineSeparator(), printed(tool -> tool.runCleanUp("tool_ks", "t")));
        assertTrue(printed(NodeTool::printRepairRunningStatus).contains("No REPAIR running."));
    }

    @Test
    void nodeSettings() throws Exception {
        // Sets the gossip logger to DEBUG, checks it, then puts it back to INFO.
        printed(tool -> tool.setLoggingLevels("org.apache.cassandra.gms", "DEBUG"));
        assertTrue(printed(NodeTool::printLoggingLevels).matches("(?s).*org\\.apache\\.cassandra\\.gms\\s+DEBUG.*"));
        printed(tool -> tool.setLoggingLevels("org.apache.cassandra.gms", "INFO"));

        // Saves the current stream throughput so 376 can restore it; the int cast there drops any
        // fractional part.
        double stream = probe.getStreamThroughput();
        printed(tool -> tool.setStreamThroughput(100));
        assertTrue(printed(NodeTool::printStreamThroughput).contains("The Stream Throughput for --> 127.0.0.1 is  100"));
        printed(tool -> tool.setStreamThroughput((int) stream));

        // Enables incremental backups, checks the printed state, then disables them and confirms
        // through the probe.
        printed(tool -> tool.setIncrementalBackups(true));
        assertEquals("Incremental backups is ENABLED for : 127.0.0.1" + System.lineSeparator(), printed(NodeTool::checkIncrementalBackupsForNodes));
        printed(tool -> tool.setIncrementalBackups(false));
        assertTrue(!probe.isIncrementalBackupsEnabled());

        // Enabling native transport on a node already serving clients leaves it on, so the status
        // reads ENABLED.
        printed(NodeTool::setEnableBinaryNativeTransport);
        assertEquals("127.0.0.1 : Native transport (binary) is ENABLED" + System.lineSeparator(), printed(NodeTool::getBinaryNativeTransportStatus));
        assertTrue(printed(NodeTool::printThreadPoolStats).contains("MutationStage"));
        assertTrue(printed(NodeTool::printNetworkStats).contains("Mode: NORMAL"));
        assertTrue(printed(NodeTool::printUptime).startsWith("The Uptime for: 127.0.0.1 is -->"));
    }

    @Test
    void targetingPicksTheNodes() throws Exception {
        String uptime = "The Uptime for: 127.0.0.1 is";
        // Splitting on the uptime line and subtracting one counts its occurrences; for example one
        // line gives two pieces, hence 1.
        assertEquals(1, printed(NodeTool::includeOnlyCurrentNodeForExecution, NodeTool::printUptime).split(uptime).length - 1);
        assertEquals(1, printed(NodeTool::includeAllNodesForExecution, NodeTool::printUptime).split(uptime).length - 1);
        assertEquals(1, printed(tool -> tool.setDatacenters(List.of("datacenter1"), false), NodeTool::printUptime).split(uptime).length - 1);
        // With true as the flag, the data-centre targeting selects no node, so nothing is printed.
        assertEquals("", printed(tool -> tool.setDatacenters(List.of("datacenter1"), true), NodeTool::printUptime));

        // Both entries use the same address but different JMX ports, one per local node.
        String both = printed(tool -> tool.setHosts(List.of(new NodeTool.NodeToolInfo(HOST, PORT, "", ""),
                new NodeTool.NodeToolInfo(HOST, SECOND_NODE_PORT, "", ""))), NodeTool::checkIncrementalBackupsForNodes);
        // Each node reports under its own address, so the second port shows up as 127.0.0.2.
        assertTrue(both.contains("for : 127.0.0.1") && both.contains("for : 127.0.0.2"), both);

        // A null host list makes the command print a message instead of throwing.
        assertEquals("Host Name should not be null !!" + System.lineSeparator(), printed(tool -> tool.setHosts(null), NodeTool::printCompactionThroughput));
        // Nothing listens on JMX port 7299, so the connection failure is caught and printed with
        // the Exception occured prefix.
        String refused = printed(tool -> tool.setHosts(List.of(new NodeTool.NodeToolInfo(HOST, "7299", "", ""))), NodeTool::printUptime);
        assertTrue(refused.startsWith("Exception occured : java.lang.RuntimeException: nodetool: Failed to connect to '127.0.0.1:7299'"), refused);
    }
}
