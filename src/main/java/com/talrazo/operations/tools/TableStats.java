/*
 * Runs Cassandra's nodetool tablestats with the arguments setArguments builds: -i if ignore is
 * set, -H if humanReadable is set, then the table names. Each setArguments call clears the list
 * first, so settings never pile up; with no call at all the list stays empty.
 */
package com.talrazo.operations.tools;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.cassandra.tools.NodeProbe;

public class TableStats extends NodeToolCommand {
    private final List<String> arguments = new ArrayList<>();

    public TableStats(PrintStream printstream) {
        super(printstream);
    }

    public void setArguments(List<String> tables, boolean ignore, boolean humanReadable) {
        arguments.clear();
        if (ignore) {
            arguments.add("-i");
        }
        if (humanReadable) {
            arguments.add("-H");
        }
        arguments.addAll(tables);
    }

    public void execute(NodeProbe probe) {
        parse(org.apache.cassandra.tools.nodetool.TableStats.class, probe, arguments).execute(probe);
    }
}
