package com.talrazo.framework.cassandra;

import com.datastax.oss.driver.api.core.CqlSession;
import com.datastax.oss.driver.api.core.cql.Row;

import java.io.FileWriter;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

/**
 * Test helper: settings and schema files for the local node (node/node.sh), and a plain driver
 * session that checks what the library did.
 */
public class LocalNode {
    /**
     * Must equal the local node's datacenter, since both the properties and the direct driver
     * session use it as the local one.
     */
    public static final String DC = "datacenter1";

    public static Properties properties(String keyspaces) {
        Properties properties = new Properties();
        properties.setProperty("cassandra.cluster.list", "TestCluster");
        properties.setProperty("cassandra.seednodes.TestCluster", "127.0.0.1");
        properties.setProperty("cassandra.commonspace.cluster", "TestCluster");
        properties.setProperty("cassandra.protocol.version", "v5");
        properties.setProperty("cassandra.keyspaces", keyspaces);
        properties.setProperty("cassandra.localDC", DC);
        return properties;
    }

    /** Node 2 (node/node.sh start 2): the second cluster, which asks for a password. */
    public static Properties secondNode(String keyspaces) {
        // The TestCluster seed is removed so only TestCluster2 remains; MultiClusterTest puts it
        // back when it wants both clusters.
        Properties properties = properties(keyspaces);
        properties.setProperty("cassandra.cluster.list", "TestCluster2");
        properties.remove("cassandra.seednodes.TestCluster");
        properties.setProperty("cassandra.seednodes.TestCluster2", "127.0.0.2");
        properties.setProperty("cassandra.commonspace.cluster", "TestCluster2");
        properties.setProperty("cassandra.app.username", "cassandra");
        properties.setProperty("cassandra.app.password", "cassandra");
        return properties;
    }

    public static String write(Properties properties) throws IOException {
        // The temporary file is left in place, and its path is returned for the AccessWrapper
        // methods that take paths.
        Path file = Files.createTempFile("cassandra", ".properties");
        try (FileWriter writer = new FileWriter(file.toFile())) {
            properties.store(writer, null);
        }
        return file.toString();
    }

    public static String write(String xml) throws IOException {
        // The XML is written unchanged, with no whitespace added.
        return Files.writeString(Files.createTempFile("schema", ".xml"), xml).toString();
    }

    /** A schema document holding the given databases. */
    public static String schema(String... databases) {
        // Databases are joined with no separator; SchemaCreationTest depends on there being no
        // whitespace between elements.
        return "<schema name=\"cassandra\">" + String.join("", databases) + "</schema>";
    }

    public static String replication(String keyspace) {
        // SimpleStrategy with replication factor 1, which a single node can satisfy.
        return "<database-replication-attributes name=\"" + keyspace + "\">"
                + "<attribute><name>class</name><value>SimpleStrategy</value></attribute>"
                + "<attribute><name>replication_factor</name><value>1</value></attribute>"
                + "</database-replication-attributes>";
    }

    /** A table keyed by id (bigint) with the given text columns. */
    public static String table(String name, String attributes, String... textColumns) {
        // attributes is pasted raw into the opening tag, so an empty string just leaves a trailing
        // space.
        StringBuilder table = new StringBuilder("<table name=\"" + name + "\" " + attributes + "><columns>");
        table.append("<column name=\"id\"><data-type>bigint</data-type></column>");
        for (String column : textColumns) {
            table.append("<column name=\"" + column + "\"><data-type>text</data-type></column>");
        }
        // id is the only row key; the text columns are plain columns.
        return table.append("<primary-key><row-keys><row-key1>id</row-key1></row-keys></primary-key></columns></table>").toString();
    }

    public static List<Row> cql(String query, Object... values) {
        // A session built and closed on every call; all() reads every row before the try block
        // closes the session.
        try (CqlSession session = CqlSession.builder().addContactPoint(new InetSocketAddress("127.0.0.1", 9042))
                .withLocalDatacenter(DC).build()) {
            return session.execute(query, values).all();
        }
    }
}
