/*
 * Runs Cassandra's own nodetool compactionstats against the given probe, passing -H only when
 * humanReadable is true so that sizes print in readable units.
 */
package com.talrazo.operations.tools;

import java.io.PrintStream;
import java.util.List;

import org.apache.cassandra.tools.NodeProbe;

public class CompactionStats extends NodeToolCommand {
    public CompactionStats(PrintStream printstream) {
        super(printstream);
    }

    public void execute(NodeProbe probe, boolean humanReadable) {
        parse(org.apache.cassandra.tools.nodetool.CompactionStats.class, probe, humanReadable ? List.of("-H") : List.of()).execute(probe);
    }
}
