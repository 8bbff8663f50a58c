/*
 * Backs up each statement of a prepared batch as SSTable rows. Each statement is treated as a
 * PreparedQuery, and its table schema gives the CREATE TABLE text and the column lists shared by
 * all of that statement's rows. runForBackup is then called once per batch attribute set, and once
 * more for the statement's own attributes when they hold values. runForBackup picks insert, delete
 * or update handling from the statement's leading keyword and writes each row through its own
 * writer into its own directory. Nothing is caught here, so a failure stops the remaining
 * statements and reaches the caller.
 */
package com.talrazo.recovery.module;

import com.datastax.oss.driver.shaded.guava.common.base.Joiner;
import com.talrazo.cassandra.query.CQuery;
import com.talrazo.cassandra.query.PreparedBatch;
import com.talrazo.cassandra.query.PreparedQuery;
import com.talrazo.cassandra.query.QueryAttributes;
import com.talrazo.cassandra.util.CassandraConstants;
import com.talrazo.cassandra.util.RandomGenerator;
import com.talrazo.cassandra.util.UUIDGenereation;
import com.talrazo.framework.cassandra.CassandraSchema;
import com.talrazo.framework.cassandra.CassandraSchemaHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.cassandra.io.sstable.CQLSSTableWriter;
import org.json.JSONObject;

class PreparedBatchBackUp {
   
    void backupBatch(PreparedBatch batch) throws Exception{
        
        // Reduced, the test passes only when the flag is non-null and TRUE.
        if(CassandraConstants.isBackUpRequired!=null && ((CassandraConstants.isBackUpRequired!=null && CassandraConstants.isBackUpRequired==true)||(CassandraConstants.isBackUpRequired==null))){
            
            for(CQuery prepQuery : batch.getBatchStatements()){
                // Each batch statement is cast to PreparedQuery; any other type throws
                // ClassCastException out of this method.
                PreparedQuery pQuery = (PreparedQuery) prepQuery;
                CassandraSchema schemaObject = CassandraSchemaHolder.getSchemaObject(pQuery.getKeyspaceName(), pQuery.getTableName());
                Iterator<JSONObject> columnObjects = schemaObject.getColumns().iterator();

                Joiner columsJoin = Joiner.on(" ");
                Joiner tableColumns = Joiner.on(",");
                List<String> columns = new ArrayList<>();
                List<String> deleteCols = new ArrayList<>();
                List<Object> deleteVals = new ArrayList<>();
                
                // deleteCols and deleteVals are built once per statement and reused by every
                // runForBackup call for it; deleteVals holds one "?" per schema column.
                while (columnObjects.hasNext()) {
                    JSONObject o = columnObjects.next();
                    columns.add(columsJoin.join(o.getString("name"),o.get("type")));
                    deleteCols.add(o.getString("name"));
                    deleteVals.add("?");
                }
                // Keys build as in the other backups: row keys a,b with column key c give PRIMARY
                // KEY((a,b),c), and with no column keys col stays null and is skipped.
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
                String tableSpace = Joiner.on(".").join(pQuery.getKeyspaceName(),pQuery.getTableName());
                String schema = "CREATE TABLE " + tableSpace +"(" + createTablePortion + ")";
                String preparedStatement = pQuery.getQuery();
                // Each attribute set in the statement's batch list becomes one backed-up row.
                for(QueryAttributes queryAttr : pQuery.getBatchQueryAttributes()){
                    runForBackup(preparedStatement, schema, queryAttr, deleteCols, pQuery, deleteVals,tableSpace, schemaObject);
                }
                QueryAttributes queryAttr = pQuery.getQueryAttributes();
                // The statement's own attributes add one more row, but only when they are non-null
                // and hold at least one value.
                if(queryAttr != null && queryAttr.getValues().size()>0){
                    runForBackup(preparedStatement, schema, queryAttr, deleteCols, pQuery, deleteVals,tableSpace, schemaObject);
                }
            }
        }
        
    }
    
    /**
     * Writes one row for one attribute set. The statement is matched by its lowercased prefix, so
     * text that begins with anything other than insert, delete or update writes nothing.
     */
    private void runForBackup(String preparedStatement,String schema,QueryAttributes queryAttr,List<String> deleteCols,PreparedQuery pQuery,List<Object> deleteVals,String tableSpace,CassandraSchema schemaObject ) throws Exception{
        if(preparedStatement.toLowerCase().startsWith("insert")){
			// Insert rows get a fresh directory name instead of RecoveryUtil.getUniqueId. It joins
			// three parts with underscores: the first group of a time UUID, System.nanoTime(), and
			// 16 random alphanumeric characters.
			String uniqueIdentifier = Joiner.on("_").join(UUIDGenereation.getTimeUUID().toString().split("-")[0], System.nanoTime(),RandomGenerator.generateRandomString(16, RandomGenerator.Mode.ALPHANUMERIC));
            File insertFile = new File(CassandraConstants.backUpDir + File.separator + uniqueIdentifier.toString() + File.separator + pQuery.getKeyspaceName() + File.separator + pQuery.getTableName());
            insertFile.mkdirs();
            // The prepared insert text is written unchanged, so its markers must match the
            // attribute values plus extras in the order given.
            CQLSSTableWriter writer = RecoveryUtil.getWriter(schema, preparedStatement, insertFile.getPath());
            List<Object> insertValues = queryAttr.getValues();
            // Query extras are added one by one after the column values.
            if(queryAttr.getQueryExtras().size()>0){
                insertValues.addAll(queryAttr.getQueryExtras());
            }
            try {
                writer.addRow(insertValues);
            } finally {
                // Closing the writer writes out this row's SSTable, and releases it after a failure.
                writer.close();
            }
        }else if(preparedStatement.toLowerCase().startsWith("delete")){
            // The delete is stored as an insert of every schema column with TTL 1, each valued
            // from queryAttr by column name in schema order.
            List<Object> deleteValues = new ArrayList<>();
            for(String colName : deleteCols){
                deleteValues.add(queryAttr.getValue(colName));
            }
            String deleteViaInsertQuery = "INSERT INTO "+tableSpace+"("+ Joiner.on(",").join(deleteCols.toArray()) + ") VALUES ("+ Joiner.on(",").join(deleteVals.toArray()) +") USING TTL 1";
            String uniqueIdentifier = RecoveryUtil.getUniqueId(queryAttr, schemaObject); 
            File deleteFile = new File(CassandraConstants.backUpDir + File.separator + uniqueIdentifier.toString()+ File.separator + pQuery.getKeyspaceName() + File.separator + pQuery.getTableName() );
            deleteFile.mkdirs();
            CQLSSTableWriter writer = RecoveryUtil.getWriter(schema, deleteViaInsertQuery, deleteFile.getPath());
            try {
                writer.addRow(deleteValues);
            } finally {
                writer.close();
            }
        }else if(preparedStatement.toLowerCase().startsWith("update")){
            String uniqueIdentifier = RecoveryUtil.getUniqueId(queryAttr, schemaObject); 
            File updateDirPath = new File(CassandraConstants.backUpDir + File.separator + uniqueIdentifier + File.separator + pQuery.getKeyspaceName() + File.separator + pQuery.getTableName());
            updateDirPath.mkdirs();
            CQLSSTableWriter writer = RecoveryUtil.getWriter(schema, preparedStatement,updateDirPath.getPath());
            // Values are bound by position: first the update query values, then the attribute
            // values, then any extras. This order must follow the ? markers of the prepared
            // update.
            List<Object> updateValues = queryAttr.getUpdateQueryValues();
            updateValues.addAll(queryAttr.getValues());
            if(queryAttr.getQueryExtras().size()>0){
                updateValues.addAll(queryAttr.getQueryExtras());
            }
            try {
                writer.addRow(updateValues.toArray());
            } finally {
                writer.close();
            }
        }
    }
}
