/*
 * Runs Cassandra's nodetool setlogginglevel against the probe, passing the class qualifier and
 * then the level as its two positional arguments, in that order.
 */
package com.talrazo.operations.tools;

import java.io.PrintStream;
import java.util.List;

import org.apache.cassandra.tools.NodeProbe;

public class SetLoggingLevel extends NodeToolCommand {
    public SetLoggingLevel(PrintStream printstream) {
        super(printstream);
    }

    public void execute(NodeProbe probe, String classQualifier, String level) {
        parse(org.apache.cassandra.tools.nodetool.SetLoggingLevel.class, probe, List.of(classQualifier, level)).execute(probe);
    }
}
