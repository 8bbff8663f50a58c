package com.talrazo.operations.tools;

import java.io.PrintStream;
import java.util.List;

import org.apache.cassandra.tools.NodeProbe;
import org.apache.cassandra.tools.NodeTool.NodeToolCmd;
import org.apache.cassandra.tools.Output;

import io.airlift.airline.SingleCommand;

/**
 * Readies one of Cassandra's own nodetool commands for a probe, printing to the stream NodeTool
 * hands in. The arguments are those of the nodetool command line.
 */
abstract class NodeToolCommand {
    final PrintStream printstream;

    NodeToolCommand(PrintStream printstream) {
        this.printstream = printstream;
    }

    <T extends NodeToolCmd> T parse(Class<T> command, NodeProbe probe, List<String> arguments) {
        probe.setOutput(new Output(printstream, printstream));
        return SingleCommand.singleCommand(command).parse(arguments);
    }
}
