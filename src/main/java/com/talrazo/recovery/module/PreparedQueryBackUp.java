/*
 * Backs up a single prepared query as one SSTable row. Its insert, delete and update handling
 * matches the batch path, but covers only the query's one attribute set. The schema is read first
 * and turned into CREATE TABLE text and per-column lists. The statement's lowercased prefix then
 * chooses how the row is built and which directory it goes in. Unlike the batch path, any
 * exception is logged and swallowed, and the single writer is closed in finally once opened.
 */
package com.talrazo.recovery.module;

import com.datastax.oss.driver.shaded.guava.common.base.Joiner;
import com.talrazo.cassandra.query.PreparedQuery;
import com.talrazo.cassandra.query.QueryAttributes;
import com.talrazo.cassandra.util.CassandraConstants;
import com.talrazo.cassandra.util.LoggerUtil;
import com.talrazo.cassandra.util.RandomGenerator;
import com.talrazo.cassandra.util.UUIDGenereation;
import com.talrazo.framework.cassandra.CassandraSchema;
import com.talrazo.framework.cassandra.CassandraSchemaHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import org.apache.cassandra.io.sstable.CQLSSTableWriter;
import org.json.JSONObject;

class PreparedQueryBackUp {
    /**
     * No backup switch is checked here; on the path through FailureBackUp, its global check is the
     * gate.
     */
    void backUpQuery(PreparedQuery query) throws Exception{
        CQLSSTableWriter writer = null;
        try {
            CassandraSchema schemaObject = CassandraSchemaHolder.getSchemaObject(query.getKeyspaceName(), query.getTableName());
            Iterator<JSONObject> columnObjects = schemaObject.getColumns().iterator();
            String preparedStatement = query.getQuery();
            Joiner columsJoin = Joiner.on(" ");
            Joiner tableColumns = Joiner.on(",");
            List<String> columns = new ArrayList<>();
            List<String> deleteCols = new ArrayList<>();
            List<Object> deleteVals= new ArrayList<>();
            QueryAttributes queryAttr = query.getQueryAttributes();
            // One pass fills the table definition ("name type" per column), the column names and
            // one "?" per column, all in schema order for the delete path.
            while (columnObjects.hasNext()) 
            {
                JSONObject o = columnObjects.next();
                columns.add(columsJoin.join(o.getString("name"),o.get("type")));
                deleteCols.add(o.getString("name"));
                deleteVals.add("?");
            }
            // A single row key id with no column keys leaves col null, which skipNulls drops,
            // giving PRIMARY KEY(id); row keys a,b plus column key c give PRIMARY KEY((a,b),c).
            String col = null,row, primaryKeyPortion ;
            if(schemaObject.getColumnKeys().size()>0){
                col = Joiner.on(",").join(schemaObject.getColumnKeys().toArray());
            }
            row = Joiner.on(",").join(schemaObject.getRowKeys().toArray());
            if(schemaObject.getRowKeys().size()>1){
                row = Joiner.on("").join("(" , row , ")");
            }
            Joiner keyJoiner = Joiner.on(",").skipNulls();
            primaryKeyPortion = "PRIMARY KEY(" + keyJoiner.join( row ,col ) +")";
            String columnsPart = tableColumns.join(columns.toArray());
            String createTablePortion = Joiner.on(",").join( columnsPart ,primaryKeyPortion);
            String tableSpace = Joiner.on(".").join(query.getKeyspaceName(),query.getTableName());
            String schema = "CREATE TABLE " + tableSpace +"(" + createTablePortion + ")";
            if(preparedStatement.toLowerCase().startsWith("insert")){
            	// Insert backups take a fresh name built from a time-UUID prefix, nanoTime and 16
            	// random alphanumeric characters; getUniqueId is used here only for deletes and
            	// updates.
            	String uniqueIdentifier = Joiner.on("_").join(UUIDGenereation.getTimeUUID().toString().split("-")[0], System.nanoTime(), RandomGenerator.generateRandomString(16, RandomGenerator.Mode.ALPHANUMERIC)); 
                File insertFile = new File(CassandraConstants.backUpDir +File.separator+ uniqueIdentifier.toString() + File.separator + query.getKeyspaceName() + File.separator + query.getTableName() );
                insertFile.mkdirs();
                writer = RecoveryUtil.getWriter(schema ,preparedStatement, insertFile.getPath());
                // The prepared insert text is used unchanged, so its markers have to line up by
                // position with these values.
                List<Object> insertValues = query.getQueryAttributes().getValues();
                // Extras are added one by one after the column values.
                if(query.getQueryAttributes().getQueryExtras().size()>0){
                    insertValues.addAll(query.getQueryAttributes().getQueryExtras());
                }
                writer.addRow(insertValues);
            }
            else if(preparedStatement.toLowerCase().startsWith("delete")){
                // Every schema column is looked up in queryAttr by name, in the same order as
                // deleteCols, so the values match the generated INSERT's columns.
                List<Object> deleteValues = new ArrayList<>();
                for(String colName : deleteCols){
                    deleteValues.add(queryAttr.getValue(colName));
                }
                // USING TTL 1 makes the recorded cells expire one second after their write time.
                String deleteViaInsertQuery = "INSERT INTO "+tableSpace+"("+ Joiner.on(",").join(deleteCols.toArray()) + ") VALUES ("+ Joiner.on(",").join(deleteVals.toArray()) +") USING TTL 1";
                String uniqueIdentifier = RecoveryUtil.getUniqueId(queryAttr, schemaObject); 
                File deleteFile = new File(CassandraConstants.backUpDir + File.separator +  uniqueIdentifier.toString() + File.separator + query.getKeyspaceName() + File.separator + query.getTableName());
                deleteFile.mkdirs();
                writer = RecoveryUtil.getWriter(schema, deleteViaInsertQuery, deleteFile.getPath());
    
                writer.addRow(deleteValues);
            }else if(preparedStatement.toLowerCase().startsWith("update")){
                String uniqueIdentifier = RecoveryUtil.getUniqueId(queryAttr, schemaObject); 
                File updateDirPath = new File(CassandraConstants.backUpDir + File.separator + uniqueIdentifier+File.separator + query.getKeyspaceName() + File.separator + query.getTableName());
                updateDirPath.mkdirs();
                writer = RecoveryUtil.getWriter(schema ,preparedStatement, updateDirPath.getPath());
                // The update query values go first, then the attribute values, then extras; addRow
                // binds them by position against the prepared update's markers.
                List<Object> updateValues = queryAttr.getUpdateQueryValues();
                updateValues.addAll(queryAttr.getValues());
                if(query.getQueryAttributes().getQueryExtras().size()>0){
                    updateValues.addAll(query.getQueryAttributes().getQueryExtras());
                }
                writer.addRow(updateValues.toArray());
            }
        }
        catch (Exception e) 
        {
            // Errors inside the try are logged rather than rethrown, so the caller carries on.
            LoggerUtil.cassandraLogger.log(Level.SEVERE, "Exception in recovery module : PreparedQueryBackUp " +LoggerUtil.getStackTrace(e));
        }finally{
            if(writer!=null){
                writer.close();
            }
        }
    }
}
