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
        // Without a third argument each database holds its own replication attributes.
        String replicationFile=args.length>2?args[2]:null;
        SchemaParser parser=new SchemaParser(basePath,replicationFile,jarPath);
        parser.createJar();
    }
}
