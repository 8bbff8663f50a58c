package com.talrazo.dynamic.actions;

import com.talrazo.framework.cassandra.SchemaParser;

public class SchemaInitialiser {
    /**
     * Arguments are base path, jar path and replication file, while the parser constructor takes
     * them in a different order.
     */
    public static void main(String[] args) throws Exception{
        String basePath=args[0];
        String jarPath=args[1];
        String replicationFile=args[2];
        SchemaParser parser=new SchemaParser(basePath,replicationFile,jarPath);
        parser.createJar();
    }
}
