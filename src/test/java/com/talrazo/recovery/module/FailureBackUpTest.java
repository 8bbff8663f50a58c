/*
 * Checks that a write QueryWrapper fails to run is saved as SSTable files under target/backups for
 * tables marked backupUpdates, and that importing those files into node 1 gives the intended data.
 * Setup creates keyspace backup_ks with tables saved and unsaved, then opens a session with the
 * backup directory and node yaml set, and empties saved. failAndBackUp forces consistency THREE,
 * which the one-node cluster cannot meet, and returns the SSTable folders that appeared during the
 * failed call. restore imports each of those folders through NodeProbe, and the tests check
 * inserts, updates, deletes, TTLs, sets, batches and prepared statements, that no backup is
 * written for unsaved tables or selects, and that startup is refused without a folder or yaml.
 */
package com.talrazo.recovery.module;

import static com.talrazo.framework.cassandra.LocalNode.DC;
import static com.talrazo.framework.cassandra.LocalNode.cql;
import static com.talrazo.framework.cassandra.LocalNode.properties;
import static com.talrazo.framework.cassandra.LocalNode.replication;
import static com.talrazo.framework.cassandra.LocalNode.schema;
import static com.talrazo.framework.cassandra.LocalNode.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.datastax.oss.driver.api.core.cql.Row;
import com.talrazo.cassandra.query.BatchQuery;
import com.talrazo.cassandra.query.CQuery;
import com.talrazo.cassandra.query.Consistency;
import com.talrazo.cassandra.query.DeleteQuery;
import com.talrazo.cassandra.query.InsertQuery;
import com.talrazo.cassandra.query.PreparedBatch;
import com.talrazo.cassandra.query.PreparedQuery;
import com.talrazo.cassandra.query.SelectQuery;
import com.talrazo.cassandra.query.UpdateQuery;
import com.talrazo.cassandra.util.CassandraAccessControl;
import com.talrazo.framework.cassandra.AccessWrapper;
import com.talrazo.framework.cassandra.QueryWrapper;
import com.talrazo.framework.input.ClusterInitialisationParams;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.cassandra.tools.NodeProbe;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Writes that fail (consistency THREE on the one-node cluster) are saved as SSTables, which the
 * node then imports.
 */
class FailureBackUpTest {
    static final String KS = "backup_ks";
    /**
     * Absolute, so the same path serves as backup.directory and as the import folder handed to the
     * node, whatever the working directory.
     */
    static final Path BACKUP_DIR = new File("target/backups").getAbsoluteFile().toPath();
    /**
     * Node 1's cassandra.yaml, passed as backup.yamlfile and also omitted in the startup test to
     * make startup fail.
     */
    static final String YAML = "target/node1/cassandra.yaml";
    /**
     * Session-backed wrapper opened in setup with backup enabled; every test's writes go through
     * it.
     */
    static QueryWrapper wrapper;

    /**
     * Builds a table element with id bigint as key, name text and tags set<text>; the attributes
     * text goes into the tag, so an empty string gives a table with no backup.
     */
    static String table(String name, String attributes) {
        return "<table name=\"" + name + "\" " + attributes + "><columns>"
                + "<column name=\"id\"><data-type>bigint</data-type></column>"
                + "<column name=\"name\"><data-type>text</data-type></column>"
                + "<column name=\"tags\"><data-type>set&lt;text&gt;</data-type></column>"
                + "<primary-key><row-keys><row-key1>id</row-key1></row-keys></primary-key></columns></table>";
    }

    @BeforeAll
    static void sessionsWithBackUp() throws Exception {
        CassandraAccessControl.enableCassandraAccess();
        String xml = write(schema("<database name=\"" + KS + "\">" + replication(KS) + table("saved", "backupUpdates=\"true\"")
                + table("unsaved", "") + "</database>"));
        Properties properties = properties(KS);
        // The schema is created from the properties before the backup keys are added; only the
        // session opened at 479 gets them.
        AccessWrapper.initiateCassandraSchema(xml, write(properties), null, DC);
        properties.setProperty("backup.required", "true");
        properties.setProperty("backup.directory", BACKUP_DIR.toString());
        properties.setProperty("backup.yamlfile", YAML);
        AccessWrapper.initialiseCassandraCluster(properties, List.of(KS), DC);
        wrapper = new QueryWrapper(KS);
        // Emptying saved means a value read later can only come from this run's restore.
        cql("TRUNCATE backup_ks.saved");
    }

    static Set<Path> sstableFolders() throws Exception {
        // Before the first backup the folder may not exist, so an empty set is returned; it is
        // mutable because failAndBackUp removes from it.
        if (!Files.exists(BACKUP_DIR)) {
            return new HashSet<>();
        }
        try (Stream<Path> files = Files.walk(BACKUP_DIR)) {
            // Each SSTable has a -Data.db file; its parent is taken as the backup folder, and the
            // set keeps each folder once.
            return files.filter(file -> file.toString().endsWith("-Data.db")).map(Path::getParent).collect(Collectors.toSet());
        }
    }

    /** Runs the query, which must fail, and returns the folders its backup wrote. */
    static Set<Path> failAndBackUp(CQuery query) throws Exception {
        // Snapshot before the call, so only folders written by this failure are returned.
        Set<Path> before = sstableFolders();
        // THREE replicas cannot answer on a one-node cluster, so the write is sure to fail.
        query.setConsistency(Consistency.THREE);
        assertThrows(Exception.class, () -> wrapper.execute(query));
        Set<Path> written = sstableFolders();
        // What remains are folders new since the snapshot; the set is empty when no backup was
        // written.
        written.removeAll(before);
        return written;
    }

    /** Imports backed-up SSTables into the node, as a restore would. */
    static void restore(Set<Path> folders) throws Exception {
        // An empty set means the failure wrote no backup, which fails the test here.
        assertFalse(folders.isEmpty());
        try (NodeProbe probe = new NodeProbe("127.0.0.1", 7199)) {
            for (Path folder : folders) {
                // Each folder must end in backup_ks/saved, the only table with backups enabled.
                assertTrue(folder.endsWith(Path.of(KS, "saved")), folder.toString());
                List<String> failed = probe.importNewSSTables(KS, "saved", Set.of(folder.toString()),
                        false, false, false, false, false, false, true, false, false);
                // importNewSSTables returns the folders it could not import, so an empty list
                // means all succeeded.
                assertTrue(failed.isEmpty(), "import failed for " + failed);
            }
        }
    }

    static Row saved(long id) {
        // TTL(name) is aliased t and holds the seconds left on name, or null when it has no TTL.
        List<Row> rows = cql("SELECT name, tags, TTL(name) AS t FROM backup_ks.saved WHERE id=?", id);
        // Null when the row is absent, so callers can treat a missing row as deleted.
        return rows.isEmpty() ? null : rows.get(0);
    }

    static InsertQuery insert(String table, long id, String name) {
        InsertQuery insert = new InsertQuery(KS, table);
        insert.setNames("id", "name");
        insert.setValues(id, name);
        return insert;
    }

    /**
     * Keeps the caller's query type; only UpdateQuery and DeleteQuery work, any other type fails
     * the cast.
     */
    static <Q extends CQuery> Q where(Q query, long id) {
        if (query instanceof UpdateQuery) {
            ((UpdateQuery) query).addCondition("id", id, SelectQuery.ComparisonConstants.EQUAL_TO);
        } else {
            ((DeleteQuery) query).addCondition("id", id, SelectQuery.ComparisonConstants.EQUAL_TO);
        }
        return query;
    }

    @Test
    void failedInsertsUpdatesAndDeletesAreRestored() throws Exception {
        restore(failAndBackUp(insert("saved", 1, "inserted")));
        assertEquals("inserted", saved(1).getString("name"));

        InsertQuery withTtl = insert("saved", 2, "expiring");
        withTtl.setTtl(3600);
        restore(failAndBackUp(withTtl));
        // The TTL was 3600 seconds; above 3000 allows for time spent between writing and reading.
        assertTrue(saved(2).getInt("t") > 3000);

        UpdateQuery update = where(new UpdateQuery(KS, "saved"), 3);
        update.update("name", "updated");
        restore(failAndBackUp(update));
        assertEquals("updated", saved(3).getString("name"));

        UpdateQuery twoColumns = where(new UpdateQuery(KS, "saved"), 5);
        twoColumns.update("name", "two columns");
        twoColumns.addToSet("tags", Set.of("c"));
        twoColumns.setTtl(3600);
        restore(failAndBackUp(twoColumns));
        assertEquals("two columns", saved(5).getString("name"));
        assertEquals(Set.of("c"), saved(5).getSet("tags", String.class));
        assertTrue(saved(5).getInt("t") > 3000);

        // Reuses row 3 from the earlier update, so the set is added to a row that already exists.
        UpdateQuery collection = where(new UpdateQuery(KS, "saved"), 3);
        collection.addToSet("tags", Set.of("a", "b"));
        restore(failAndBackUp(collection));
        assertEquals(Set.of("a", "b"), saved(3).getSet("tags", String.class));
        UpdateQuery upperCase = where(new UpdateQuery(KS, "saved"), 3);
        // The column is named in upper case, yet the restored value joins tags, giving a, b and z.
        upperCase.addToSet("TAGS", Set.of("z"));
        restore(failAndBackUp(upperCase));
        assertEquals(Set.of("a", "b", "z"), saved(3).getSet("tags", String.class));

        // The row is first written normally so the failed delete has a row to remove once
        // restored.
        wrapper.execute(insert("saved", 4, "to delete"));
        restore(failAndBackUp(where(new DeleteQuery(KS, "saved"), 4)));
        Thread.sleep(1500);
        // Either a missing row or a null name counts as deleted.
        assertNull(saved(4) == null ? null : saved(4).getString("name"));
    }

    @Test
    void failedBatchesAndPreparedQueriesAreRestored() throws Exception {
        BatchQuery batch = new BatchQuery();
        batch.addToBatch(insert("saved", 11, "batched"));
        UpdateQuery update = where(new UpdateQuery(KS, "saved"), 12);
        update.update("name", "batch update");
        batch.addToBatch(update);
        // One failed batch holding an insert and an update restores both rows.
        restore(failAndBackUp(batch));
        assertEquals("batched", saved(11).getString("name"));
        assertEquals("batch update", saved(12).getString("name"));

        PreparedQuery insert = new PreparedQuery(KS, "INSERT INTO backup_ks.saved (id, name) VALUES (?, ?) USING TTL ?");
        // The third bound value fills USING TTL ?, giving 3600 seconds.
        insert.setVariableBindingForSingle(new Object[] {13L, "prepared", 3600});
        restore(failAndBackUp(insert));
        assertEquals("prepared", saved(13).getString("name"));
        assertTrue(saved(13).getInt("t") > 3000);

        PreparedQuery preparedUpdate = new PreparedQuery(KS, "UPDATE backup_ks.saved SET name = ? WHERE id = ?");
        preparedUpdate.setVariableBindingForSingle(new Object[] {"prepared update", 14L});
        restore(failAndBackUp(preparedUpdate));
        assertEquals("prepared update", saved(14).getString("name"));

        wrapper.execute(insert("saved", 15, "to delete"));
        PreparedQuery delete = new PreparedQuery(KS, "DELETE FROM backup_ks.saved WHERE id = ?");
        delete.setVariableBindingForSingle(new Object[] {15L});
        restore(failAndBackUp(delete));

        PreparedQuery rows = new PreparedQuery(KS, "INSERT INTO backup_ks.saved(id, name) VALUES (?, ?)");
        // Two value rows bound to one prepared insert, sent as a prepared batch.
        rows.setVariableBindingForBatch(List.of(new Object[] {16L, "first"}, new Object[] {17L, "second"}));
        PreparedBatch preparedBatch = new PreparedBatch();
        preparedBatch.addToBatch(rows);
        restore(failAndBackUp(preparedBatch));
        assertEquals("first", saved(16).getString("name"));
        assertEquals("second", saved(17).getString("name"));

        Thread.sleep(1500);
        // Row 15 was removed by the restored prepared delete, so it must now be gone.
        assertNull(saved(15) == null ? null : saved(15).getString("name"));
    }

    @Test
    void tablesWithoutBackUpAndSelectsLeaveNothing() throws Exception {
        // unsaved has no backupUpdates attribute, so its failed insert writes no folder.
        assertTrue(failAndBackUp(insert("unsaved", 21, "not saved")).isEmpty());
        SelectQuery select = new SelectQuery(KS, "saved");
        select.addCondition("id", 1L, SelectQuery.ComparisonConstants.EQUAL_TO);
        // A failed select is not a write, so nothing is saved either.
        assertTrue(failAndBackUp(select).isEmpty());
    }

    @Test
    void backUpNeedsItsFolderAndYaml() throws Exception {
        // Backup is required here but no backup.directory is set, so startup must fail.
        Properties noFolder = properties("backup_other");
        noFolder.setProperty("backup.required", "true");
        noFolder.setProperty("backup.yamlfile", YAML);
        // StartUpException is package-private in framework.cassandra.
        assertEquals("StartUpException", assertThrows(Exception.class,
                () -> AccessWrapper.initialiseCassandraCluster(noFolder, List.of("backup_other"), DC)).getClass().getSimpleName());

        // The params form sets a backup folder but no yaml file, which also refuses startup.
        ClusterInitialisationParams noYaml = new ClusterInitialisationParams();
        noYaml.setBackUpRequired(true);
        noYaml.setBackUpDir(BACKUP_DIR.toString());
        noYaml.setPathToCassandraProperties(write(properties("backup_other")));
        noYaml.setLocalDC(DC);
        assertEquals("StartUpException", assertThrows(Exception.class, () -> AccessWrapper.initialiseCassandraCluster(noYaml)).getClass().getSimpleName());
        // The refused startup leaves no session entry for backup_other.
        assertFalse(AccessWrapper.getCassSessions().containsKey("backup_other"));
    }
}
