/*
 * Runs AccessWrapper.initiateCassandraSchema against the local node. It checks the result through
 * the node's system_schema tables, using LocalNode.cql, and through what CassandraSchemaHolder
 * registered. Every test shares one properties file for the schema_ks settings, and each uses its
 * own keyspace names. It covers one full schema, a second run that adds to an existing keyspace,
 * replication from a separate file, and refused inputs. The refused cases either throw
 * StartUpException or return false.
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
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * AccessWrapper.initiateCassandraSchema against the local node.
 */
class SchemaCreationTest {
    /**
     * A static initialiser cannot throw a checked exception, so the write goes through
     * uncheckedWrite.
     */
    private static final String PROPERTIES = uncheckedWrite(properties("schema_ks"));

    private static String uncheckedWrite(Properties properties) {
        try {
            return write(properties);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Looks the table up in system_schema.tables with bound values, not through the library.
     */
    private static boolean tableExists(String keyspace, String table) {
        return !cql("SELECT table_name FROM system_schema.tables WHERE keyspace_name=? AND table_name=?", keyspace, table).isEmpty();
    }

    @Test
    void createsKeyspaceTablesIndexAndRegistersTableAttributes() throws Exception {
        // Table attributes checked later through CassandraSchemaHolder: select limit 25, backup
        // and condition flags, a check column owner, and at as a DESC clustering key.
        String events = "<table name=\"events\" maxSelectLimit=\"25\" backupUpdates=\"true\" conditionRequired=\"true\"><columns>"
                + "<column name=\"user_id\"><data-type>bigint</data-type></column>"
                + "<column name=\"at\"><data-type>timestamp</data-type></column>"
                + "<column name=\"owner\" check=\"true\" idSplitter=\"_\" idPosition=\"1\"><data-type>text</data-type></column>"
                + "<column name=\"kind\"><data-type>text</data-type></column>"
                + "<primary-key><row-keys><row-key1>user_id</row-key1></row-keys><column-keys><column-key1>at</column-key1></column-keys></primary-key>"
                + "</columns><order-by><config><key>at</key><order>DESC</order></config></order-by></table>";
        // An index on a table the file does not define is skipped; the keyspace whose name ends
        // with schema_ks keeps its tables apart.
        String xml = schema("<database name=\"schema_ks\">" + replication("schema_ks") + events
                + "<index name=\"ghost_kind\"><table name=\"ghost\"><column>kind</column></table></index>"
                + "<index name=\"events_kind\"><table name=\"events\"><column>kind</column></table></index></database>",
                "<database name=\"old_schema_ks\">" + replication("old_schema_ks") + table("archive", "", "name") + "</database>");

        // true means the schema was created.
        assertTrue(AccessWrapper.initiateCassandraSchema(write(xml), PROPERTIES, null, DC));

        // The replication map stores the factor as the string "1".
        assertEquals("1", cql("SELECT replication FROM system_schema.keyspaces WHERE keyspace_name='schema_ks'").get(0)
                .getMap("replication", String.class, String.class).get("replication_factor"));
        // The node stores clustering order in lower case, so DESC in the file reads back as
        // "desc".
        assertEquals("desc", cql("SELECT clustering_order FROM system_schema.columns WHERE keyspace_name='schema_ks' AND table_name='events' AND column_name='at'")
                .get(0).getString("clustering_order"));
        // The index target option holds the indexed column, kind.
        assertEquals("kind", cql("SELECT options FROM system_schema.indexes WHERE keyspace_name='schema_ks' AND table_name='events' AND index_name='events_kind'")
                .get(0).getMap("options", String.class, String.class).get("target"));
        CassandraSchema registered = CassandraSchemaHolder.getSchemaObject("schema_ks", "events");
        assertEquals(25, registered.getMaxSelectLimit());
        assertTrue(registered.isBackUpRequired());
        assertTrue(registered.getConditionRequired());
        assertTrue(registered.isCheckColumn("owner"));
        assertEquals("DESC", registered.getOrder("at"));
        // Only events is listed for schema_ks: old_schema_ks's archive table is kept out, and the
        // ghost index added no table.
        assertEquals(List.of("events"), CassandraSchemaHolder.getTables("schema_ks"));
    }

    private static String index(String name, String table) {
        // Always indexes the name column that LocalNode.table adds.
        return "<index name=\"" + name + "\"><table name=\"" + table + "\"><column>name</column></table></index>";
    }

    @Test
    void secondRunCreatesOnlyTheAddedTableAndIndexAndKeepsRows() throws Exception {
        String first = schema("<database name=\"schema_rerun\">" + replication("schema_rerun") + table("kept", "", "name")
                + index("kept_name", "kept") + "</database>");
        assertTrue(AccessWrapper.initiateCassandraSchema(write(first), PROPERTIES, null, DC));
        // The row is inserted straight through the driver, so the check below shows the second run
        // left existing data alone.
        cql("INSERT INTO schema_rerun.kept(id, name) VALUES (1, 'stays')");

        // The elements stand without whitespace between them, and the existing table and index
        // leave the document while it is read.
        String second = schema("<database name=\"schema_rerun\">" + replication("schema_rerun") + table("kept", "", "name")
                + table("added", "", "name") + index("kept_name", "kept") + index("added_name", "added") + "</database>");
        // The second run must succeed even though kept and kept_name already exist.
        assertTrue(AccessWrapper.initiateCassandraSchema(write(second), PROPERTIES, null, DC));

        assertTrue(tableExists("schema_rerun", "added"));
        assertNotNull(CassandraSchemaHolder.getSchemaObject("schema_rerun", "added"));
        assertFalse(cql("SELECT index_name FROM system_schema.indexes WHERE keyspace_name='schema_rerun' AND table_name='added' AND index_name='added_name'").isEmpty());
        assertEquals("stays", cql("SELECT name FROM schema_rerun.kept WHERE id=1").get(0).getString("name"));
    }

    @Test
    void replicationFromASeparateFile() throws Exception {
        // The database has no replication attributes of its own, so they must come from the
        // separate file.
        String xml = schema("<database name=\"schema_repl\">" + table("t", "", "name") + "</database>");
        String replicationXml = write("<replication>" + replication("schema_repl") + "</replication>");

        assertTrue(AccessWrapper.initiateCassandraSchema(write(xml), PROPERTIES, replicationXml, DC));
        assertTrue(tableExists("schema_repl", "t"));
    }

    @Test
    void refusesHarmlessMistakes() throws Exception {
        // Without cassandra.cluster.list the call throws StartUpException instead of returning
        // false.
        Properties noClusterList = properties("schema_ks");
        noClusterList.remove("cassandra.cluster.list");
        String xml = schema("<database name=\"schema_bad\">" + table("t", "", "name") + "</database>");
        assertThrows(StartUpException.class, () -> AccessWrapper.initiateCassandraSchema(xml, write(noClusterList), null, DC));

        // A database without replication attributes, and a replication file without its entry.
        assertFalse(AccessWrapper.initiateCassandraSchema(write(xml), PROPERTIES, null, DC));
        String otherEntry = write("<replication>" + replication("some_other_ks") + "</replication>");
        // The replication file's only entry names another keyspace, so schema_bad still has none.
        assertFalse(AccessWrapper.initiateCassandraSchema(write(xml), PROPERTIES, otherEntry, DC));
        // None of the three refused attempts created the keyspace.
        assertTrue(cql("SELECT keyspace_name FROM system_schema.keyspaces WHERE keyspace_name='schema_bad'").isEmpty());
    }
}
