/*
 * Checks, against the local node (native port 9042, JMX 7199), how consistency levels from the
 * properties are applied and how AccessWrapper.execute retries. The setup builds the retry_ks
 * schema, opens sessions and empties table t; every test then shares the one QueryWrapper. Some
 * tests change the node through NodeProbe: they zero the read timeout or stop the native
 * transport. Each one restores the node in finally so later tests find it serving. Tries and their
 * levels are read from handlers added to the shared cassandra logger and removed afterwards.
 */
package com.talrazo.framework.cassandra;

import static com.talrazo.framework.cassandra.LocalNode.DC;
import static com.talrazo.framework.cassandra.LocalNode.cql;
import static com.talrazo.framework.cassandra.LocalNode.properties;
import static com.talrazo.framework.cassandra.LocalNode.replication;
import static com.talrazo.framework.cassandra.LocalNode.schema;
import static com.talrazo.framework.cassandra.LocalNode.table;
import static com.talrazo.framework.cassandra.LocalNode.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.datastax.oss.driver.api.core.AllNodesFailedException;
import com.datastax.oss.driver.api.core.ConsistencyLevel;
import com.datastax.oss.driver.api.core.NoNodeAvailableException;
import com.datastax.oss.driver.api.core.metadata.NodeState;
import com.datastax.oss.driver.api.core.servererrors.ReadTimeoutException;
import com.datastax.oss.driver.api.core.servererrors.UnavailableException;
import com.talrazo.cassandra.query.BatchQuery;
import com.talrazo.cassandra.query.CQuery;
import com.talrazo.cassandra.query.Consistency;
import com.talrazo.cassandra.query.InsertQuery;
import com.talrazo.cassandra.query.PartitionBatch;
import com.talrazo.cassandra.query.PreparedBatch;
import com.talrazo.cassandra.query.PreparedQuery;
import com.talrazo.cassandra.query.SelectQuery;
import com.talrazo.cassandra.util.CassandraAccessControl;
import com.talrazo.cassandra.util.LoggerUtil;
import com.talrazo.operations.NodeTool;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.apache.cassandra.tools.NodeProbe;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Consistency settings from the properties, and the retries of AccessWrapper.execute.
 */
class ConsistencyAndRetriesTest {
    /**
     * Created last in setup, after the sessions for retry_ks exist.
     */
    static QueryWrapper wrapper;

    @BeforeAll
    static void schemaAndSessions() throws Exception {
        CassandraAccessControl.enableCassandraAccess();
        Properties properties = properties("retry_ks");
        // THREE is allowed even though there is one node: the allowed list only controls which
        // levels a query may set, so THREE reaches the node and fails there, while TWO is left out
        // to test refusal.
        properties.setProperty("cassandra.allowed.consistency", "ONE, THREE, QUORUM, LOCAL_ONE");
        properties.setProperty("cassandra.default.consistency", "ONE");
        properties.setProperty("cassandra.default.read.consistency", "QUORUM");
        // Two queries per batch means the three-query batches in
        // batchesRunAtTheirOwnLevelWhenSplit cannot go out as a single batch.
        properties.setProperty("cassandra.query.per.batch", "2");
        String xml = write(schema("<database name=\"retry_ks\">" + replication("retry_ks") + table("t", "", "name") + "</database>"));
        // The schema must exist before the sessions are opened; schema creation takes file paths,
        // session setup takes the Properties object directly.
        AccessWrapper.initiateCassandraSchema(xml, write(properties), null, DC);
        AccessWrapper.initialiseCassandraCluster(properties, List.of("retry_ks"), DC);
        // Emptying the table keeps rows from earlier runs from satisfying the presence and absence
        // checks below.
        cql("TRUNCATE retry_ks.t");
        wrapper = new QueryWrapper("retry_ks");
    }

    /**
     * Ids are long to match the bigint id column that LocalNode.table defines; the name is "row"
     * followed by the id.
     */
    static InsertQuery insert(long id) {
        InsertQuery insert = new InsertQuery("retry_ks", "t");
        insert.setNames("id", "name");
        insert.setValues(id, "row" + id);
        return insert;
    }

    @Test
    void allowedAndDefaultLevels() throws Exception {
        // The insert sets no level, so ONE comes from cassandra.default.consistency, while the
        // plain select gets QUORUM from the read default.
        assertEquals(ConsistencyLevel.ONE, insert(1).getQueryStatement().getConsistencyLevel());
        assertEquals(ConsistencyLevel.QUORUM, new SelectQuery("retry_ks", "t").getQueryStatement().getConsistencyLevel());

        // TWO is outside the allowed levels: the insert keeps ONE and lands on the one node.
        InsertQuery refused = insert(2);
        refused.setConsistency(Consistency.TWO);
        wrapper.execute(refused);
        assertFalse(cql("SELECT id FROM retry_ks.t WHERE id=2").isEmpty());
    }

    @Test
    void unavailableOnOneNodeComesBackThroughTheDriver() {
        InsertQuery three = insert(3);
        three.setConsistency(Consistency.THREE);
        // The single replica cannot satisfy THREE, so the node answers Unavailable; the driver
        // collects each node's errors in AllNodesFailedException, whose getAllErrors maps node to
        // a list of errors.
        AllNodesFailedException failed = assertThrows(AllNodesFailedException.class, () -> wrapper.execute(three));
        assertTrue(failed.getAllErrors().values().stream().flatMap(List::stream).anyMatch(e -> e instanceof UnavailableException));
    }

    @Test
    void batchesRunAtTheirOwnLevelWhenSplit() throws Exception {
        BatchQuery batch = new BatchQuery();
        PartitionBatch partitions = new PartitionBatch();
        PreparedBatch prepared = new PreparedBatch();
        for (long id = 10; id < 13; id++) {
            batch.addToBatch(insert(id));
            partitions.addToBatch(insert(id));
            PreparedQuery row = new PreparedQuery("retry_ks", "INSERT INTO retry_ks.t(id, name) VALUES (?, ?)");
            row.setVariableBindingForSingle(new Object[] {id, "prepared"});
            prepared.addToBatch(row);
        }
        // Each batch kind is run at THREE; the class name is the assertion message, so a failure
        // names the kind that did not throw.
        for (CQuery query : List.of(batch, partitions, prepared)) {
            query.setConsistency(Consistency.THREE);
            assertThrows(AllNodesFailedException.class, () -> wrapper.execute(query), query.getClass().getSimpleName());
        }
        // No id from 10 to 12 exists, so no split part of any batch was written at a lower level
        // than THREE.
        assertTrue(cql("SELECT id FROM retry_ks.t WHERE id IN (10, 11, 12)").isEmpty());
    }

    @Test
    void retriesAfterTimeoutsSwitchBetweenLocalLevels() throws Exception {
        List<ConsistencyLevel> levels = new ArrayList<>();
        Handler timeouts = new Handler() {
            public void publish(LogRecord record) {
                // Only records carrying a ReadTimeoutException count, and each one adds the level
                // the node reported for that try.
                if (record.getThrown() instanceof ReadTimeoutException) {
                    levels.add(((ReadTimeoutException) record.getThrown()).getConsistencyLevel());
                }
            }

            public void flush() {
            }

            public void close() {
            }
        };
        LoggerUtil.cassandraLogger.addHandler(timeouts);
        try (NodeProbe probe = new NodeProbe("127.0.0.1", 7199)) {
            // The current read timeout is kept so the finally block can put it back even if the
            // assertion fails.
            long timeout = probe.getTimeout("read");
            probe.setTimeout("read", 0);
            try {
                // The node times out every read at once, and reports the level of each try.
                SelectQuery select = new SelectQuery("retry_ks", "t");
                select.addCondition("id", 1L, SelectQuery.ComparisonConstants.EQUAL_TO);
                select.setConsistency(Consistency.LOCAL_ONE);
                // The exception from the last try is the one execute throws.
                assertThrows(ReadTimeoutException.class, () -> wrapper.execute(select));
            } finally {
                probe.setTimeout("read", timeout);
                LoggerUtil.cassandraLogger.removeHandler(timeouts);
            }
        }
        // Four tries alternate between the level set on the query and LOCAL_QUORUM: LOCAL_ONE,
        // LOCAL_QUORUM, LOCAL_ONE, LOCAL_QUORUM.
        assertEquals(List.of(ConsistencyLevel.LOCAL_ONE, ConsistencyLevel.LOCAL_QUORUM, ConsistencyLevel.LOCAL_ONE,
                ConsistencyLevel.LOCAL_QUORUM), levels);
    }

    /** The number of tries AccessWrapper.execute logs for a query while the node serves no clients. */
    static int tries(QueryWrapper configured) throws Exception {
        // Each log message containing "ERROR RETRY -->" counts as one try; the counter resets per
        // call because each call makes a new handler.
        AtomicInteger tries = new AtomicInteger();
        Handler counter = new Handler() {
            public void publish(LogRecord record) {
                if (record.getMessage().contains("ERROR RETRY -->")) {
                    tries.incrementAndGet();
                }
            }

            public void flush() {
            }

            public void close() {
            }
        };
        LoggerUtil.cassandraLogger.addHandler(counter);
        try {
            // The id is fixed because no row is expected to reach the node while it serves no
            // clients.
            assertThrows(NoNodeAvailableException.class, () -> configured.execute(insert(4)));
        } finally {
            LoggerUtil.cassandraLogger.removeHandler(counter);
        }
        return tries.get();
    }

    /**
     * Polls every 200 ms, at most 300 times (about 60 s), until every node in the retry_ks
     * session's metadata has the given state; it returns silently on timeout instead of failing.
     */
    static void awaitNodeState(NodeState state) throws InterruptedException {
        for (int i = 0; i < 300 && AccessWrapper.getCassSessions().get("retry_ks").getMetadata().getNodes().values()
                .stream().anyMatch(node -> node.getState() != state); i++) {
            Thread.sleep(200);
        }
    }

    /** Waits until the driver finds no node to try, a moment after the metadata says DOWN. */
    static void awaitNoNodeToTry() throws InterruptedException {
        // Same bound as awaitNodeState; any other runtime failure is swallowed and the probe tried
        // again, and after about 60 s it returns without failing.
        for (int i = 0; i < 300; i++) {
            try {
                AccessWrapper.getCassSessions().get("retry_ks").execute("SELECT key FROM system.local");
            } catch (NoNodeAvailableException e) {
                return;
            } catch (RuntimeException e) {
            }
            Thread.sleep(200);
        }
    }

    @Test
    void retriesFollowDoNotRetryAndRetryEfforts() throws Exception {
        try (NodeProbe probe = new NodeProbe("127.0.0.1", 7199)) {
            // Stops the node's client port while JMX stays reachable, so the node itself keeps
            // running.
            probe.stopNativeTransport(true);
        }
        try {
            // Waiting first keeps tries from counting attempts that still reached the node.
            awaitNoNodeToTry();
            // With default settings two tries are logged, one first try and one retry.
            assertEquals(2, tries(new QueryWrapper("retry_ks")));
            QueryWrapper efforts = new QueryWrapper("retry_ks");
            efforts.setRetryEfforts(3);
            // Three retry efforts give four tries: one first try plus three.
            assertEquals(4, tries(efforts));
            QueryWrapper noRetry = new QueryWrapper("retry_ks");
            noRetry.setDoNotRetry(true);
            // doNotRetry alone leaves just the first try.
            assertEquals(1, tries(noRetry));
            noRetry.setRetryEfforts(2);
            // Setting efforts to 2 on the doNotRetry wrapper gives three tries, so the explicit
            // effort count wins over doNotRetry.
            assertEquals(3, tries(noRetry));
        } finally {
            // Re-enabled through the operations NodeTool, then awaited as UP so later tests reach
            // a serving node.
            new NodeTool("127.0.0.1", "7199").setEnableBinaryNativeTransport();
            awaitNodeState(NodeState.UP);
        }
    }
}
