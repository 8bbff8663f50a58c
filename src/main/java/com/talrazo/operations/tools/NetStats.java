/*
 * Runs Cassandra's nodetool netstats against the probe, adding -H only when humanReadable is true
 * so that sizes print in readable units.
 */
package com.talrazo.operations.tools;

import java.io.PrintStream;
import java.util.List;

import org.apache.cassandra.tools.NodeProbe;

public class NetStats extends NodeToolCommand {
    public NetStats(PrintStream printstream) {
        super(printstream);
    }

    public void execute(NodeProbe probe, boolean humanReadable) {
        parse(org.apache.cassandra.tools.nodetool.NetStats.class, probe, humanReadable ? List.of("-H") : List.of()).execute(probe);
    }
}
