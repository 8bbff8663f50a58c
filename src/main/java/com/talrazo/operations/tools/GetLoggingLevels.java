/*
 * Runs Cassandra's nodetool getlogginglevels against the probe with no arguments, printing to the
 * stream given at construction.
 */
package com.talrazo.operations.tools;

import java.io.PrintStream;
import java.util.List;

import org.apache.cassandra.tools.NodeProbe;

public class GetLoggingLevels extends NodeToolCommand {
    public GetLoggingLevels(PrintStream printstream) {
        super(printstream);
    }

    public void execute(NodeProbe probe) {
        parse(org.apache.cassandra.tools.nodetool.GetLoggingLevels.class, probe, List.of()).execute(probe);
    }
}
