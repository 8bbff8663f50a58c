/*
 * Runs Cassandra's nodetool describecluster against the probe with no arguments, printing to the
 * stream given at construction.
 */
package com.talrazo.operations.tools;

import java.io.PrintStream;
import java.util.List;

import org.apache.cassandra.tools.NodeProbe;

public class DescribeCluster extends NodeToolCommand {
    public DescribeCluster(PrintStream printstream) {
        super(printstream);
    }

    public void execute(NodeProbe probe) {
        parse(org.apache.cassandra.tools.nodetool.DescribeCluster.class, probe, List.of()).execute(probe);
    }
}
