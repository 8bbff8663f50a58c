/*
 * Keeps a static registry of CassandraSchema objects in a SchemaMapper, keyed by keyspace and
 * table name joined with a dot after case normalization. Callers can look up one schema, list the
 * tables of a keyspace, or list the keyspaces. A schema must be registered through setSchema
 * before these lookups or the constants build can see it. createSchemaObjects writes Java sources
 * for every keyspace and schema into a temporary directory. It compiles them with the system
 * compiler, packs the class files into a jar and then deletes the directory.
 */
package com.talrazo.framework.cassandra;

import com.talrazo.cassandra.util.CassandraConstants;
import com.talrazo.cassandra.util.LoggerUtil;
import com.talrazo.dynamic.actions.ColumnSource;
import com.talrazo.dynamic.actions.Creation;
import com.talrazo.dynamic.actions.KeyspaceSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.logging.Level;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

public class CassandraSchemaHolder
{
  static SchemaMapper schemaHolder = new SchemaMapper();
  private static String separator=".";
  public static final String JAR_NAME = "schema-constants.jar";

  public static SchemaMapper getSchemaHolder()
  {
    return schemaHolder;
  }

  /**
   * setSchema, getSchemaObject and getTables all rely on this same normalization, so keys written
   * and read always match.
   */
  private static String constructKey(String keyspaceName, String tableName)
  {
    return CassandraSchemaManager.changeCase(keyspaceName) + separator+ CassandraSchemaManager.changeCase(tableName);
  }

  public static CassandraSchema getSchemaObject(String keyspaceName,String tableName)
  {
    String key = constructKey(keyspaceName,tableName);

    return schemaHolder.getSchemaHolder().get(key);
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
          // The prefix includes the separator, so keyspace "ks" does not match a key such as
          // "ks2.t".
          if(key.startsWith(CassandraSchemaManager.changeCase(keyspaceName)+separator))
          {
              // The text after the first dot is the table name, e.g. "ks.users" gives "users".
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

  /**
   * Compiles a constants class for each registered keyspace and table (package
   * com.talrazo.constants.schema) and packs them into JAR_NAME in CassandraConstants.jarDir.
   */
  static void createSchemaObjects() throws Exception
  {
    List<Creation> sources = new ArrayList<Creation>();
    // One keyspace source is made per keyspace and one column source per registered schema.
    for (String keyspace : getKeyspaces())
    {
      sources.add(new KeyspaceSource(keyspace));
    }
    for (CassandraSchema schema : schemaHolder.getSchemaHolder().values())
    {
      ColumnSource columnSource = new ColumnSource(schema.getKeyspaceName(), schema.getTableName());
      columnSource.setColumns(schema.getColumns());
      sources.add(columnSource);
    }
    Path workDir = Files.createTempDirectory("schema-objects");
    try
    {
      // With -d, class files are written under workDir in their package directories.
      List<String> arguments = new ArrayList<String>(List.of("-d", workDir.toString()));
      for (Creation source : sources)
      {
        Path sourceFile = workDir.resolve(source.getClassName() + ".java");
        Files.writeString(sourceFile, source.getSourceCode());
        arguments.add(sourceFile.toString());
      }
      // A result of 0 means success. Null streams send compiler messages to standard error. The
      // runtime must provide a system compiler.
      if (ToolProvider.getSystemJavaCompiler().run(null, null, null, arguments.toArray(new String[0])) != 0)
      {
        throw new ParsingException("SCHEMA CONSTANTS DID NOT COMPILE");
      }
      File jarFile = new File(CassandraConstants.jarDir, JAR_NAME);
      jarFile.getParentFile().mkdirs();
      // Only the classDir subtree is packed. Entry names are relative to workDir and use forward
      // slashes, as jar entries need.
      try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(jarFile)); Stream<Path> files = Files.walk(workDir.resolve(CassandraConstants.classDir)))
      {
        for (Path classFile : files.filter(path -> path.toString().endsWith(".class")).collect(Collectors.toList()))
        {
          jar.putNextEntry(new JarEntry(workDir.relativize(classFile).toString().replace(File.separatorChar, '/')));
          jar.write(Files.readAllBytes(classFile));
          jar.closeEntry();
        }
      }
      LoggerUtil.cassandraLogger.log(Level.INFO, "SCHEMA CONSTANTS JAR CREATED AT " + jarFile.getAbsolutePath());
    }
    finally
    {
      try (Stream<Path> files = Files.walk(workDir))
      {
        // Reverse order deletes files before the directories that hold them, so each directory is
        // empty when it is removed.
        files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
      }
    }
  }
}
