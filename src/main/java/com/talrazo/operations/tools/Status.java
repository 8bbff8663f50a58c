package com.talrazo.operations.tools;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.cassandra.tools.NodeProbe;

public class Status extends NodeToolCommand {
    private String keyspace;
    private boolean resolveIp;

    public Status(PrintStream printstream) {
        super(printstream);
    }

    public void setKeyspace(String keyspace) {
        this.keyspace = keyspace;
    }

    public void setResolveIp(boolean resolveIp) {
        this.resolveIp = resolveIp;
    }

    public void execute(NodeProbe probe) {
        List<String> arguments = new ArrayList<>();
        if (resolveIp) {
            arguments.add("-r");
        }
        if (keyspace != null) {
            arguments.add(keyspace);
        }
        parse(org.apache.cassandra.tools.nodetool.Status.class, probe, arguments).execute(probe);
    }

    /**
     * Prints the ring's live nodes as one comma-separated line, the form cassandra.seednodes.<cluster>
     * takes. Nothing in the code tells what cluster stands for, so it is not used.
     */
    public void generateseedCsv(NodeProbe probe, Integer cluster) {
        printstream.println(String.join(",", probe.getLiveNodes(false)));
    }
}
