/*
 * Two clusters, node 1 as TestCluster and node 2 as TestCluster2, are opened together from one
 * properties set. SharedTableOnBoth tells the library which writes go to both clusters. rows and
 * insert pick the cluster through AccessWrapper.CASS_CLUSTER_NAME_THREAD_LOCAL, which stays set on
 * the test thread after each helper returns. So the test clears it before a write that must go by
 * the processor alone.
 */
package com.talrazo.framework.cassandra;

import static com.talrazo.framework.cassandra.LocalNode.DC;
import static com.talrazo.framework.cassandra.LocalNode.replication;
import static com.talrazo.framework.cassandra.LocalNode.schema;
import static com.talrazo.framework.cassandra.LocalNode.secondNode;
import static com.talrazo.framework.cassandra.LocalNode.table;
import static com.talrazo.framework.cassandra.LocalNode.write;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talrazo.cassandra.query.CQuery;
import com.talrazo.cassandra.query.InsertQuery;
import com.talrazo.cassandra.query.PreparedQuery;
import com.talrazo.cassandra.query.SelectQuery;
import com.talrazo.cassandra.util.CassandraAccessControl;

import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * Two clusters (node 1 and node 2): writes to both through a MultiWriteProcessor, reads from the
 * cluster the thread names.
 */
class MultiClusterTest {
    /** Writes to the table "shared" go to both clusters; others only to the query's own. */
    public static class SharedTableOnBoth implements MultiWriteProcessor {
        /**
         * The names returned must match entries in cassandra.cluster.list.
         */
        public Set<String> getClusterNames(CQuery query) {
            return "shared".equals(query.getTableName()) ? Set.of("TestCluster", "TestCluster2") : null;
        }
    }

    static int rows(String cluster, String table, long id) throws Exception {
        // The thread-local is not cleared afterwards, so it also steers any later call on this
        // thread.
        AccessWrapper.CASS_CLUSTER_NAME_THREAD_LOCAL.set(cluster);
        SelectQuery select = new SelectQuery("multi_ks", table);
        select.addCondition("id", id, SelectQuery.ComparisonConstants.EQUAL_TO);
        return new QueryWrapper("multi_ks").execute(select).getData().size();
    }

    static void insert(String cluster, String table, long id) throws Exception {
        AccessWrapper.CASS_CLUSTER_NAME_THREAD_LOCAL.set(cluster);
        InsertQuery insert = new InsertQuery("multi_ks", table);
        insert.setNames("id", "name");
        insert.setValues(id, "row" + id);
        new QueryWrapper("multi_ks").execute(insert);
    }

    @Test
    void writesReachBothClustersAndTheThreadChoosesTheReadCluster() throws Exception {
        CassandraAccessControl.enableCassandraAccess();
        // secondNode supplies the credentials and TestCluster2's seed; TestCluster's seed and the
        // two-cluster list are then added back on top.
        Properties properties = secondNode("multi_ks");
        properties.setProperty("cassandra.cluster.list", "TestCluster, TestCluster2");
        properties.setProperty("cassandra.seednodes.TestCluster", "127.0.0.1");
        properties.setProperty("cassandra.commonspace.cluster", "TestCluster");
        // The processor is named by class name, so SharedTableOnBoth is public, static and has a
        // no-argument constructor.
        properties.setProperty("cassandra.MultiWriteProcessorClassname", SharedTableOnBoth.class.getName());
        String xml = write(schema("<database name=\"multi_ks\">" + replication("multi_ks") + table("shared", "", "name")
                + table("own", "", "name") + "</database>"));
        AccessWrapper.initiateCassandraSchema(xml, write(properties), null, DC);
        AccessWrapper.initialiseCassandraCluster(properties, List.of("multi_ks"), DC);

        // A fresh id per run keeps rows left by earlier runs from meeting the count checks.
        long id = System.nanoTime();
        // No cluster is named, so the processor alone sends the write on table shared to both
        // clusters.
        insert(null, "shared", id);
        assertEquals(1, rows("TestCluster", "shared", id));
        assertEquals(1, rows("TestCluster2", "shared", id));

        // rows left TestCluster2 in the thread-local; clearing it lets the processor decide for
        // the prepared insert too.
        AccessWrapper.CASS_CLUSTER_NAME_THREAD_LOCAL.set(null);
        PreparedQuery prepared = new PreparedQuery("multi_ks", "INSERT INTO multi_ks.shared(id, name) VALUES (?, ?)");
        prepared.setVariableBindingForSingle(new Object[] {id + 1, "prepared"});
        new QueryWrapper("multi_ks").execute(prepared);
        assertEquals(1, rows("TestCluster", "shared", id + 1));
        assertEquals(1, rows("TestCluster2", "shared", id + 1));

        // Table own is not in the processor's set, so the write stays on TestCluster2 and
        // TestCluster finds no row.
        insert("TestCluster2", "own", id);
        assertEquals(1, rows("TestCluster2", "own", id));
        assertEquals(0, rows("TestCluster", "own", id));
        AccessWrapper.close();
    }
}
