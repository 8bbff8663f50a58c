/*
 * Checks how AccessWrapper opens, shares, checks and closes driver sessions through each public
 * initialiseCassandraCluster form against the local node. createSchema runs once: it writes a
 * schema with keyspace sess_main and an alias keyspace sess_alias tied to it, writes a properties
 * file with pooling values in seconds, and creates the schema. Each test starts with every session
 * closed, and roundTrip inserts a row and reads its name back, returning null when the select
 * gives no result. The tests cover the overloads in turn, refusal without a local data centre, and
 * stopping and resuming queries through CassandraAccessControl.
 */
package com.talrazo.framework.cassandra;

import static com.talrazo.framework.cassandra.LocalNode.DC;
import static com.talrazo.framework.cassandra.LocalNode.properties;
import static com.talrazo.framework.cassandra.LocalNode.replication;
import static com.talrazo.framework.cassandra.LocalNode.schema;
import static com.talrazo.framework.cassandra.LocalNode.table;
import static com.talrazo.framework.cassandra.LocalNode.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.datastax.oss.driver.api.core.CqlSession;
import com.datastax.oss.driver.api.core.config.DefaultDriverOption;
import com.datastax.oss.driver.api.core.config.DriverExecutionProfile;
import com.talrazo.cassandra.config.CassConfigReader;
import com.talrazo.cassandra.query.InsertQuery;
import com.talrazo.cassandra.query.SelectQuery;
import com.talrazo.cassandra.util.CassandraAccessControl;
import com.talrazo.framework.input.ClusterInitialisationParams;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Sessions from initialiseCassandraCluster in its public forms, against the local node.
 */
class SessionsTest {
    /**
     * Schema XML path, written once in createSchema and reused as the dictionary path at 214.
     */
    static String schemaXml;
    /**
     * Properties file path from createSchema; it keeps the removals and pooling values made there.
     */
    static String propertiesPath;

    /** A config reader as a caller names it: answers from the test's settings. */
    public static class TestConfigReader implements CassConfigReader {
        /**
         * Each instance builds its own settings for sess_main, so every reader created from the
         * class name at 208 and 213 answers the same way.
         */
        private final Properties properties = properties("sess_main");

        public String getProperty(String key) {
            return properties.getProperty(key);
        }

        /**
         * Returns defaultValue whenever the key is absent from the settings.
         */
        public String getProperty(String key, String defaultValue) {
            return properties.getProperty(key, defaultValue);
        }
    }

    @BeforeAll
    static void createSchema() throws Exception {
        // Access is on by default for all tests; accessControlStopsAndResumesQueries switches it
        // off and back on.
        CassandraAccessControl.enableCassandraAccess();
        // sess_alias names sess_main in commonsession, so it is served by sess_main's session and
        // gets no map entry of its own, as checked at 191.
        schemaXml = write(schema("<database name=\"sess_main\">" + replication("sess_main") + table("t", "", "name") + "</database>",
                "<database name=\"sess_alias\" commonsession=\"sess_main\">" + replication("sess_alias") + table("t", "", "name") + "</database>"));
        // No common-space cluster and no protocol version (the driver negotiates one); the pooling
        // settings are in seconds.
        Properties properties = properties("sess_main");
        properties.remove("cassandra.commonspace.cluster");
        properties.remove("cassandra.protocol.version");
        properties.setProperty("cassandra.poolingOptions.heartbeatIntervalSeconds", "30");
        // The test at 182 reads this 20 back as the driver's connection connect timeout, so this
        // key sets that driver option.
        properties.setProperty("cassandra.poolingOptions.idleTimeoutSeconds", "20");
        propertiesPath = write(properties);
        // The schema is created once here; later tests only open and close sessions against it.
        AccessWrapper.initiateCassandraSchema(schemaXml, propertiesPath, null, DC);
    }

    @BeforeEach
    void noSessions() {
        // Every test begins with no open session, so what it checks comes only from the sessions
        // it opens.
        AccessWrapper.closeAllSessions();
    }

    private static String roundTrip(String keyspace, long id) throws Exception {
        QueryWrapper wrapper = new QueryWrapper(keyspace);
        InsertQuery insert = new InsertQuery(keyspace, "t");
        insert.setNames("id", "name");
        insert.setValues(id, keyspace + id);
        wrapper.execute(insert);
        SelectQuery select = new SelectQuery(keyspace, "t");
        select.addCondition("id", id, SelectQuery.ComparisonConstants.EQUAL_TO);
        CassandraResultSet result = wrapper.execute(select);
        // execute can return null, which happens while access is disabled (see 234); roundTrip
        // passes that null on instead of failing.
        return result == null ? null : result.getData().get(0).getString("name");
    }

    private static CqlSession session() {
        // Null once the sess_main session has been closed, or if it was never opened.
        return AccessWrapper.getCassSessions().get("sess_main");
    }

    @Test
    void eachPublicFormOpensWorkingSessions() throws Exception {
        AccessWrapper.initialiseCassandraCluster(propertiesPath, List.of("sess_main"), DC);
        assertEquals("sess_main1", roundTrip("sess_main", 1));
        DriverExecutionProfile profile = session().getContext().getConfig().getDefaultProfile();
        // The property values are in seconds: 30 becomes a 30-second heartbeat interval in the
        // driver's default profile.
        assertEquals(Duration.ofSeconds(30), profile.getDuration(DefaultDriverOption.HEARTBEAT_INTERVAL));
        assertEquals(Duration.ofSeconds(20), profile.getDuration(DefaultDriverOption.CONNECTION_CONNECT_TIMEOUT));
        // Validation goes by cluster name: TestCluster has an open session, while an unknown name
        // reports false.
        assertTrue(AccessWrapper.validateCassandraClusterSessions(new ArrayList<>(List.of("TestCluster"))));
        assertFalse(AccessWrapper.validateCassandraClusterSessions(new ArrayList<>(List.of("OtherCluster"))));
        // Every host address known for TestCluster must resolve to the loopback address of the
        // local node.
        for (String host : AccessWrapper.getHostAddresses("TestCluster")) {
            assertEquals("127.0.0.1", InetAddress.getByName(host).getHostAddress());
        }

        // The alias keyspace runs on the session of the keyspace it names.
        assertEquals("sess_alias2", roundTrip("sess_alias", 2));
        // The alias keyspace round-tripped through sess_main's session, and no separate session
        // entry was added for it.
        assertFalse(AccessWrapper.getCassSessions().containsKey("sess_alias"));

        CqlSession first = session();
        // closeSession returns true, closes the CqlSession and removes its entry, so session()
        // gives null and TestCluster no longer validates.
        assertTrue(AccessWrapper.closeSession("sess_main"));
        assertTrue(first.isClosed());
        assertNull(session());
        assertFalse(AccessWrapper.validateCassandraClusterSessions(new ArrayList<>(List.of("TestCluster"))));

        // This overload takes a Properties object instead of a file path, with the same keyspace
        // list and DC.
        AccessWrapper.initialiseCassandraCluster(properties("sess_main"), List.of("sess_main"), DC);
        assertEquals("sess_main3", roundTrip("sess_main", 3));
        AccessWrapper.closeAllSessions();
        assertNull(session());

        // The single-argument form, given only the properties path, still opens a session that
        // serves sess_main.
        AccessWrapper.initialiseCassandraCluster(propertiesPath);
        assertEquals("sess_main4", roundTrip("sess_main", 4));
        AccessWrapper.closeAllSessions();

        // The config reader is given by class name; the second argument is null here.
        AccessWrapper.initialiseCassandraCluster(TestConfigReader.class.getName(), null, List.of("sess_main"), DC);
        assertEquals("sess_main5", roundTrip("sess_main", 5));
        AccessWrapper.closeAllSessions();

        // The params object carries the reader class, the schema path and the DC, and no keyspace
        // list is set on it.
        ClusterInitialisationParams params = new ClusterInitialisationParams();
        params.setCassConfigReaderClass(TestConfigReader.class.getName());
        params.setDictionaryXMLPath(schemaXml);
        params.setLocalDC(DC);
        AccessWrapper.initialiseCassandraCluster(params);
        assertEquals("sess_main6", roundTrip("sess_main", 6));

        // close() closes the session but leaves its map entry, so session() still returns it and
        // reports closed.
        AccessWrapper.close();
        assertTrue(session().isClosed());
    }

    @Test
    void withoutALocalDataCentreNoSessionIsMade() {
        // The two-argument form gets no data centre and must fail before any session opens.
        Exception refused = assertThrows(Exception.class,
                () -> AccessWrapper.initialiseCassandraCluster(propertiesPath, List.of("sess_main")));
        assertEquals("local DC is null", refused.getMessage());
    }

    @Test
    void accessControlStopsAndResumesQueries() throws Exception {
        AccessWrapper.initialiseCassandraCluster(propertiesPath, List.of("sess_main"), DC);
        // With access disabled, roundTrip gets null, so the same id 7 can succeed once access is
        // turned back on.
        CassandraAccessControl.disableCassandraAccess();
        assertNull(roundTrip("sess_main", 7));
        CassandraAccessControl.enableCassandraAccess();
        assertEquals("sess_main7", roundTrip("sess_main", 7));
    }
}
