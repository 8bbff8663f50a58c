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
import com.datastax.oss.driver.api.core.servererrors.UnavailableException;
import com.talrazo.cassandra.query.Consistency;
import com.talrazo.cassandra.query.InsertQuery;
import com.talrazo.cassandra.query.SelectQuery;
import com.talrazo.cassandra.util.CassandraAccessControl;
import com.talrazo.cassandra.util.LoggerUtil;
import com.talrazo.operations.NodeTool;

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
    static QueryWrapper wrapper;

    @BeforeAll
    static void schemaAndSessions() throws Exception {
        CassandraAccessControl.enableCassandraAccess();
        Properties properties = properties("retry_ks");
        properties.setProperty("cassandra.allowed.consistency", "ONE, THREE, QUORUM, LOCAL_ONE");
        properties.setProperty("cassandra.default.consistency", "ONE");
        properties.setProperty("cassandra.default.read.consistency", "QUORUM");
        String xml = write(schema("<database name=\"retry_ks\">" + replication("retry_ks") + table("t", "", "name") + "</database>"));
        AccessWrapper.initiateCassandraSchema(xml, write(properties), null, DC);
        AccessWrapper.initialiseCassandraCluster(properties, List.of("retry_ks"), DC);
        wrapper = new QueryWrapper("retry_ks");
    }

    static InsertQuery insert(long id) {
        InsertQuery insert = new InsertQuery("retry_ks", "t");
        insert.setNames("id", "name");
        insert.setValues(id, "row" + id);
        return insert;
    }

    @Test
    void allowedAndDefaultLevels() throws Exception {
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
        AllNodesFailedException failed = assertThrows(AllNodesFailedException.class, () -> wrapper.execute(three));
        assertTrue(failed.getAllErrors().values().stream().flatMap(List::stream).anyMatch(e -> e instanceof UnavailableException));
    }

    /** The number of tries AccessWrapper.execute logs for a query while the node serves no clients. */
    static int tries(QueryWrapper configured) throws Exception {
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
            assertThrows(NoNodeAvailableException.class, () -> configured.execute(insert(4)));
        } finally {
            LoggerUtil.cassandraLogger.removeHandler(counter);
        }
        return tries.get();
    }

    static void awaitNodeState(NodeState state) throws InterruptedException {
        for (int i = 0; i < 300 && AccessWrapper.getCassSessions().get("retry_ks").getMetadata().getNodes().values()
                .stream().anyMatch(node -> node.getState() != state); i++) {
            Thread.sleep(200);
        }
    }

    @Test
    void retriesFollowDoNotRetryAndRetryEfforts() throws Exception {
        try (NodeProbe probe = new NodeProbe("127.0.0.1", 7199)) {
            probe.stopNativeTransport(true);
        }
        try {
            awaitNodeState(NodeState.DOWN);
            assertEquals(2, tries(new QueryWrapper("retry_ks")));
            QueryWrapper efforts = new QueryWrapper("retry_ks");
            efforts.setRetryEfforts(3);
            assertEquals(4, tries(efforts));
            QueryWrapper noRetry = new QueryWrapper("retry_ks");
            noRetry.setDoNotRetry(true);
            assertEquals(1, tries(noRetry));
            noRetry.setRetryEfforts(2);
            assertEquals(3, tries(noRetry));
        } finally {
            new NodeTool("127.0.0.1", "7199").setEnableBinaryNativeTransport();
            awaitNodeState(NodeState.UP);
        }
    }
}
