/*
 * Runs SchemaInitialiser.main as a command-line program and checks what it leaves behind. The
 * arguments are a schema file, an output directory and, optionally, a replication file. The first
 * test loads the jar it writes in an isolated class loader and reads the generated public static
 * constants by reflection. The second test adds a handler to the shared cassandra logger and feeds
 * main two faulty schemas. For each it checks that main throws, writes no jar and logs the
 * expected reason. The handler is removed in finally so later tests in the same JVM do not feed
 * the list.
 */
package com.talrazo.dynamic.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrazo.cassandra.util.LoggerUtil;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.Test;

/**
 * The SchemaInitialiser program, as the README runs it. No Cassandra node is involved.
 */
class SchemaInitialiserTest {
    /**
     * Name of the file main writes into its output directory; the existence checks in the failure
     * test depend on it matching.
     */
    static final String JAR = "schema-constants.jar";

    /**
     * Resolves the simple class name under com.talrazo.constants.schema and reads the field with
     * get(null), which works only for static fields; a missing class or field throws and so fails
     * the test.
     */
    static Object constant(ClassLoader loader, String className, String field) throws Exception {
        return loader.loadClass("com.talrazo.constants.schema." + className).getField(field).get(null);
    }

    /**
     * args[1] must be the output directory, so callers pass at least two arguments; the File is
     * returned whether or not main actually created it.
     */
    static File jarMadeBy(String... args) throws Exception {
        SchemaInitialiser.main(args);
        return new File(args[1], JAR);
    }

    @Test
    void makesAJarOfSchemaConstants() throws Exception {
        Path withReplicationFile = Files.createTempDirectory("jar");
        File jar = jarMadeBy("conf/schema.xml", withReplicationFile.toString(), "conf/replication.xml");
        // A null parent leaves only the bootstrap loader above this one, so the constants must
        // come from the jar just written and not from the test classpath.
        try (URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, null)) {
            assertEquals("demo", constant(loader, "DEMO", "KEYSPACE"));
            assertEquals("demo", constant(loader, "USERS", "KEYSPACE"));
            assertEquals("users", constant(loader, "USERS", "TABLE"));
            assertEquals("city", constant(loader, "USERS", "CITY"));
            assertEquals("text", constant(loader, "USERS", "CITY_DATATYPE"));
            assertEquals("visited_at", constant(loader, "VISITS", "VISITED_AT"));
            assertEquals("timestamp", constant(loader, "VISITS", "VISITED_AT_DATATYPE"));
        }

        // A fresh directory makes sure the jar read below is the one made without a replication
        // file, not the one left by the first run.
        Path withoutReplicationFile = Files.createTempDirectory("jar");
        // Only two arguments: the replication file is optional, and the jar is still produced from
        // the schema alone.
        jar = jarMadeBy("conf/schema.xml", withoutReplicationFile.toString());
        try (URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, null)) {
            assertEquals("bigint", constant(loader, "USERS", "ID_DATATYPE"));
        }
    }

    @Test
    void mistakesMakeNoJarAndFail() throws Exception {
        List<String> logged = new ArrayList<>();
        // Keeps only the raw message of each record, so the checks below match the text before any
        // formatting.
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                logged.add(record.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        };
        LoggerUtil.cassandraLogger.addHandler(handler);
        try {
            Path dir = Files.createTempDirectory("jar");
            // Keyspaces stay registered for the life of the JVM, so each case names its own.
            Path otherEntry = Files.writeString(dir.resolve("replication.xml"),
                    "<replication><database-replication-attributes name=\"other\"/></replication>");
            // The database in this schema carries no replication attributes, and the replication
            // file written above lists only "other", so no replication can be found for
            // "unlisted".
            Path unlisted = Files.writeString(dir.resolve("unlisted.xml"), "<schema name=\"cassandra\"><database name=\"unlisted\">"
                    + "<table name=\"t\"><columns><column name=\"id\"><data-type>int</data-type></column>"
                    + "<primary-key><row-keys><row-key1>id</row-key1></row-keys></primary-key></columns></table></database></schema>");
            // Any exception type passes; the file check on the next line is what proves nothing
            // was written.
            assertThrows(Exception.class, () -> jarMadeBy(unlisted.toString(), dir.toString(), otherEntry.toString()));
            assertFalse(new File(dir.toFile(), JAR).exists());
            assertTrue(logged.stream().anyMatch(message -> message.contains("REPLICATION FILE DOES NOT HAVE AN ENTRY FOR ==>unlisted")));

            // This schema has replication attributes inline, so it gets past the replication check
            // and fails on the table lacking a primary-key element; the log message names that
            // table, t.
            Path noKey = Files.writeString(dir.resolve("schema.xml"), "<schema name=\"cassandra\"><database name=\"nokey\">"
                    + "<database-replication-attributes/><table name=\"t\"><columns>"
                    + "<column name=\"id\"><data-type>int</data-type></column></columns></table></database></schema>");
            // No third argument, so only the inline replication attributes are used.
            assertThrows(Exception.class, () -> jarMadeBy(noKey.toString(), dir.toString()));
            assertFalse(new File(dir.toFile(), JAR).exists());
            assertTrue(logged.stream().anyMatch(message -> message.contains("CANNOT DEFINE A TABLE WITHOUT A PRIMARY KEY. TABLE NAME ==>t")));
        } finally {
            LoggerUtil.cassandraLogger.removeHandler(handler);
        }
    }
}
