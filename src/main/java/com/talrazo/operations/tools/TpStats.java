/*
 * Runs Cassandra's nodetool tpstats against the probe with no arguments, printing to the stream
 * given at construction.
 */
package com.talrazo.operations.tools;

import java.io.PrintStream;
import java.util.List;

import org.apache.cassandra.tools.NodeProbe;

public class TpStats extends NodeToolCommand {
    public TpStats(PrintStream printstream) {
        super(printstream);
    }

    public void execute(NodeProbe probe) {
        parse(org.apache.cassandra.tools.nodetool.TpStats.class, probe, List.of()).execute(probe);
    }
}
