/*
 * Checks that the notifier class named by cassandra.classname is told when the local node goes
 * down and comes back. The test stops and restarts the node's native transport through NodeProbe
 * and NodeTool. RecordingNotifier turns each alert into a string on the shared ALERTS queue, and
 * next waits on that queue for the alert type it needs.
 */
package com.talrazo.framework.cassandra;

import static com.talrazo.framework.cassandra.LocalNode.DC;
import static com.talrazo.framework.cassandra.LocalNode.properties;
import static com.talrazo.framework.cassandra.LocalNode.replication;
import static com.talrazo.framework.cassandra.LocalNode.schema;
import static com.talrazo.framework.cassandra.LocalNode.table;
import static com.talrazo.framework.cassandra.LocalNode.write;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talrazo.cassandra.util.CassandraAccessControl;
import com.talrazo.operations.NodeTool;

import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.cassandra.tools.NodeProbe;
import org.junit.jupiter.api.Test;

/**
 * A notifier named by cassandra.classname hears the node go down and come back.
 */
class NodeAlertsTest {
    /**
     * Static so the notifier the library creates and the test thread share it; a blocking queue
     * lets the test wait for alerts posted from driver threads.
     */
    static final LinkedBlockingQueue<String> ALERTS = new LinkedBlockingQueue<>();

    public static class RecordingNotifier implements CassandraNotifier {
        /**
         * Records type, socket address, datacenter and rack, plus only whether a hostname was
         * given, since the hostname's value is not checked.
         */
        public void setAlertDetails(HashMap<String, String> details, AlertType alertType) {
            ALERTS.add(alertType + " " + details.get("socketAddress") + " " + details.get("datacenter") + " "
                    + details.get("rac") + " " + (details.get("hostname") != null));
        }
    }

    /** The next alert of that type; others (such as UP when the session starts) are passed over. */
    private static String next(AlertType type) throws InterruptedException {
        // Each poll waits up to 60 s, so the loop ends only after a full minute with no alert at
        // all.
        for (String alert = ALERTS.poll(60, TimeUnit.SECONDS); alert != null; alert = ALERTS.poll(60, TimeUnit.SECONDS)) {
            if (alert.startsWith(type.name())) {
                return alert;
            }
        }
        // A string that can never equal the expected alert, so assertEquals fails with a readable
        // message instead of on a null.
        return "no " + type + " alert";
    }

    @Test
    void notifierHearsDownAndUp() throws Exception {
        CassandraAccessControl.enableCassandraAccess();
        Properties properties = properties("alerts_ks");
        properties.setProperty("cassandra.classname", RecordingNotifier.class.getName());
        String xml = write(schema("<database name=\"alerts_ks\">" + replication("alerts_ks") + table("t", "", "name") + "</database>"));
        AccessWrapper.initiateCassandraSchema(xml, write(properties), null, DC);
        AccessWrapper.initialiseCassandraCluster(properties, List.of("alerts_ks"), DC);

        try (NodeProbe probe = new NodeProbe("127.0.0.1", 7199)) {
            // Stopping the native transport makes the session see the node go DOWN while the node
            // keeps running.
            probe.stopNativeTransport(true);
        }
        try {
            assertEquals("DOWN 127.0.0.1 datacenter1 rack1 true", next(AlertType.DOWN));
        } finally {
            // Runs even if the DOWN check fails, so the node serves clients again for later tests.
            new NodeTool("127.0.0.1", "7199").setEnableBinaryNativeTransport();
        }
        assertEquals("UP 127.0.0.1 datacenter1 rack1 true", next(AlertType.UP));
        AccessWrapper.close();
    }
}
