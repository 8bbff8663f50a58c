/*
 * Runs the access layer against a local node that requires a password and accepts TLS client
 * connections alongside plain ones. The setup points the JVM default trust store at the node's
 * store, turns query access on and writes a schema with keyspace secured_ks and one table, shared
 * by both tests. connect creates that schema, closes any open sessions, then opens new ones from
 * the given properties, and roundTrip writes one row through QueryWrapper and reads its name back.
 * One test expects a wrong password to be refused with an AuthenticationException and the right
 * one to work; the other enables TLS and expects every client connection the node lists to be
 * encrypted.
 */
package com.talrazo.framework.cassandra;

import static com.talrazo.framework.cassandra.LocalNode.DC;
import static com.talrazo.framework.cassandra.LocalNode.replication;
import static com.talrazo.framework.cassandra.LocalNode.schema;
import static com.talrazo.framework.cassandra.LocalNode.secondNode;
import static com.talrazo.framework.cassandra.LocalNode.table;
import static com.talrazo.framework.cassandra.LocalNode.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.datastax.oss.driver.api.core.AllNodesFailedException;
import com.datastax.oss.driver.api.core.auth.AuthenticationException;
import com.datastax.oss.driver.api.core.cql.Row;
import com.talrazo.cassandra.query.InsertQuery;
import com.talrazo.cassandra.query.SelectQuery;
import com.talrazo.cassandra.util.CassandraAccessControl;

import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Node 2 asks for a password and serves client TLS beside plain connections.
 */
class SecuredNodeTest {
    /**
     * Path of the schema XML written once by trustTheNode and used by connect and by the
     * refused-password test.
     */
    static String schemaXml;

    @BeforeAll
    static void trustTheNode() throws Exception {
        // CustomSslEngineFactory validates with the JVM's default trust store.
        System.setProperty("javax.net.ssl.trustStore", "target/node2/truststore.jks");
        // The trust store settings are in place before any test opens a session, so a TLS
        // handshake can validate the node's certificate against target/node2/truststore.jks.
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        // Query access is turned on so roundTrip's insert and select actually run.
        CassandraAccessControl.enableCassandraAccess();
        schemaXml = write(schema("<database name=\"secured_ks\">" + replication("secured_ks") + table("t", "", "name") + "</database>"));
    }

    private static void connect(Properties properties) throws Exception {
        // The properties are written to a file because this call takes a path, while
        // initialiseCassandraCluster below takes the Properties object itself.
        AccessWrapper.initiateCassandraSchema(schemaXml, write(properties), null, DC);
        // Closing first means the sessions opened next are built from these properties and not
        // left over from an earlier test.
        AccessWrapper.closeAllSessions();
        AccessWrapper.initialiseCassandraCluster(properties, List.of("secured_ks"), DC);
    }

    private static String roundTrip(long id) throws Exception {
        QueryWrapper wrapper = new QueryWrapper("secured_ks");
        InsertQuery insert = new InsertQuery("secured_ks", "t");
        insert.setNames("id", "name");
        insert.setValues(id, "row" + id);
        wrapper.execute(insert);
        SelectQuery select = new SelectQuery("secured_ks", "t");
        select.addCondition("id", id, SelectQuery.ComparisonConstants.EQUAL_TO);
        // Takes the first returned row; with no matching row, get(0) throws instead of returning
        // null.
        return wrapper.execute(select).getData().get(0).getString("name");
    }

    @Test
    void passwordsAreCheckedAndTheRightOneLetsSessionsOpen() throws Exception {
        Properties wrong = secondNode("secured_ks");
        // Only the password differs from the working secondNode settings, so an authentication
        // failure can only come from this value.
        wrong.setProperty("cassandra.app.password", "not-the-password");
        AllNodesFailedException refused = assertThrows(AllNodesFailedException.class,
                () -> AccessWrapper.initiateCassandraSchema(schemaXml, write(wrong), null, DC));
        // AllNodesFailedException keeps a list of errors per node; the lists are flattened so an
        // AuthenticationException from any node passes.
        assertTrue(refused.getAllErrors().values().stream().flatMap(List::stream).anyMatch(e -> e instanceof AuthenticationException));

        connect(secondNode("secured_ks"));
        assertEquals("row1", roundTrip(1));
    }

    @Test
    void tlsEnabledClusterConnectsThroughTls() throws Exception {
        Properties tls = secondNode("secured_ks");
        // The TLS switch is keyed by the cluster name, here TestCluster2, inside the property
        // name.
        tls.setProperty("zcp.cassandra.TestCluster2.tls.enabled", "true");
        connect(tls);
        assertEquals("row2", roundTrip(2));

        // system_views.clients is the node's virtual table of connected clients, one row per
        // connection, with an ssl_enabled flag.
        List<Row> clients = AccessWrapper.getCassSessions().get("secured_ks")
                .execute("SELECT ssl_enabled FROM system_views.clients").all();
        assertFalse(clients.isEmpty());
        // allMatch over a non-empty list (checked just above) means no connection the node
        // reports, including the session's own, is plain.
        assertTrue(clients.stream().allMatch(row -> row.getBoolean("ssl_enabled")));
    }
}
