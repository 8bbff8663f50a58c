package com.talrazo.framework.cassandra;

import java.util.ArrayList;

public class CassandraSchemaHolder
{
  static SchemaMapper schemaHolder = new SchemaMapper();
  private static String separator=".";

  public static SchemaMapper getSchemaHolder()
  {
    return schemaHolder;
  }

  /**
   * The key is changeCase(keyspace) + "." + changeCase(table), e.g. "ks" and "t" give "ks.t" when
   * changeCase leaves them unchanged.
   */
  private static String constructKey(String keyspaceName, String tableName)
  {
    String key = CassandraSchemaManager.changeCase(keyspaceName) + separator+ CassandraSchemaManager.changeCase(tableName);
    return key;
  }

  public static CassandraSchema getSchemaObject(String keyspaceName,String tableName)
  {
    String key = constructKey(keyspaceName,tableName);

    return ((CassandraSchema)schemaHolder.getSchemaHolder().get(key));
  }

  static void setSchema(String keyspaceName,String tableName,CassandraSchema schema)
  {
    String key = constructKey(keyspaceName,tableName);
    schemaHolder.setSchemaHolder(key,schema);
  }

  /**
   * Get the tables of the given keyspace.
   */

  public static ArrayList<String> getTables(String keyspaceName)
  {

      ArrayList<String> tableNames=new ArrayList<String>();
      for (String key : schemaHolder.getSchemaHolder().keySet())
      {
          if(key.contains(CassandraSchemaManager.changeCase(keyspaceName)+separator))
          {
              // The table name is everything after the first dot, so a table name containing dots
              // stays whole.
              String tableName=key.substring((key.indexOf(separator)+1));
              tableNames.add(tableName);
          }
      }
    return tableNames;
  }

  public static ArrayList<String> getKeyspaces()
  {
    return schemaHolder.getKeyspaces();
  }
}
