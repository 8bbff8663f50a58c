/*
 * Prints or sums one metric per table without parsing a nodetool command, unlike the other
 * commands here. It walks every table store the probe exposes and keeps those the selection
 * admits. setArguments must run first, because both execute and getAggregatedTablesDataSize read
 * tables. The two-argument form fixes the metric to TotalDiskSpaceUsed and prints raw numbers.
 */
package com.talrazo.operations.tools;

import java.io.PrintStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import org.apache.cassandra.db.ColumnFamilyStoreMBean;
import org.apache.cassandra.io.util.FileUtils;
import org.apache.cassandra.tools.NodeProbe;

/**
 * One table metric, such as TotalDiskSpaceUsed, for each table the list selects. Entries are
 * "keyspace" or "keyspace.table"; an empty list selects every table and ignore inverts the list,
 * as tablestats -i does.
 */
public class CustomTableStats extends NodeToolCommand {
    private List<String> tables;
    private String param;
    private boolean ignore;
    private boolean humanReadable;

    public CustomTableStats() {
        this(System.out);
    }

    public CustomTableStats(PrintStream printstream) {
        super(printstream);
    }

    public void setArguments(List<String> tables, boolean ignore) {
        setArguments(tables, "TotalDiskSpaceUsed", ignore, false);
    }

    public void setArguments(List<String> tables, String param, boolean ignore, boolean humanReadable) {
        this.tables = tables;
        this.param = param;
        this.ignore = ignore;
        this.humanReadable = humanReadable;
    }

    private void forEachSelectedTable(NodeProbe probe, BiConsumer<String, String> action) {
        for (Iterator<Map.Entry<String, ColumnFamilyStoreMBean>> it = probe.getColumnFamilyStoreMBeanProxies(); it.hasNext();) {
            Map.Entry<String, ColumnFamilyStoreMBean> entry = it.next();
            String keyspace = entry.getKey();
            String table = entry.getValue().getTableName();
            boolean listed = tables.contains(keyspace) || tables.contains(keyspace + "." + table);
            // An empty list admits every table, whatever ignore says; otherwise a table passes
            // when its listing differs from ignore. With tables = [ks1] and ignore false, ks1.t
            // passes (true != false) and ks2.t fails; with ignore true the reverse holds.
            if (tables.isEmpty() || listed != ignore) {
                action.accept(keyspace, table);
            }
        }
    }

    public void execute(NodeProbe probe) {
        forEachSelectedTable(probe, (keyspace, table) -> {
            Object value = probe.getColumnFamilyMetric(keyspace, table, param);
            if (humanReadable && value instanceof Number) {
                value = FileUtils.stringifyFileSize(((Number) value).doubleValue());
            }
            printstream.println(keyspace + "." + table + " " + param + ": " + value);
        });
    }

    /**
     * The summed on-disk bytes (TotalDiskSpaceUsed) of the selected tables.
     */
    public Long getAggregatedTablesDataSize(NodeProbe probe) {
        // A one-slot array is used because the lambda cannot assign a local. Each metric is cast
        // to Long, so a metric of another type throws ClassCastException.
        long[] total = {0};
        forEachSelectedTable(probe, (keyspace, table) -> total[0] += (Long) probe.getColumnFamilyMetric(keyspace, table, "TotalDiskSpaceUsed"));
        return total[0];
    }
}
