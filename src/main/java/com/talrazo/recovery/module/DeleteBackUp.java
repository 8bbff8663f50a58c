/*
 * Records a delete as one SSTable row, but only when backups are switched on. The table's schema
 * is read from the schema holder and turned into two statements: a CREATE TABLE, and an INSERT
 * over every column with USING TTL 1. The delete's own attribute values fill the columns they
 * name, and every other column is null. The row goes into its own directory, backUpDir/<unique
 * id>/<keyspace>/<table>, through a writer from RecoveryUtil. Failures are logged, not thrown, and
 * a writer that was opened is closed in finally.
 */
package com.talrazo.recovery.module;

import com.datastax.oss.driver.shaded.guava.common.base.Joiner;
import com.talrazo.cassandra.query.DeleteQuery;
import com.talrazo.cassandra.query.QueryAttributes;
import com.talrazo.cassandra.util.CassandraConstants;
import com.talrazo.cassandra.util.LoggerUtil;
import com.talrazo.framework.cassandra.CassandraSchema;
import com.talrazo.framework.cassandra.CassandraSchemaHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import org.apache.cassandra.io.sstable.CQLSSTableWriter;
import org.json.JSONObject;

class DeleteBackUp
{

	void backUpDeletes(DeleteQuery query) throws Exception{
		CQLSSTableWriter writer = null;
		try 
		{
			
			// Only a non-null TRUE flag lets the backup go on; null and FALSE both return before
			// any schema lookup.
			if(CassandraConstants.isBackUpRequired==null || (CassandraConstants.isBackUpRequired!=null && CassandraConstants.isBackUpRequired==false)){
				return;
			}
			
			CassandraSchema schemaObject = CassandraSchemaHolder.getSchemaObject(query.getKeyspaceName(), query.getTableName());
			Iterator<JSONObject> columnObjects = schemaObject.getColumns().iterator();
			QueryAttributes attributes = query.getQueryAttributes();
			Joiner columsJoin = Joiner.on(" ");
			Joiner tableColumns = Joiner.on(",");
			List<String> columns = new ArrayList<>();
			List<String> dummySetColumns = new ArrayList<>();
			List<String> dummySetValues= new ArrayList<>();
			List<Object> deleteValues= new ArrayList<>();
			// One pass over the schema columns fills the lists in the same order: column
			// definitions such as "id int", column names, one "?" each, and one value each, so the
			// markers and the row's values line up by position.
			while (columnObjects.hasNext()) 
			{
				JSONObject o = columnObjects.next();
				columns.add(columsJoin.join(o.getString("name"),o.get("type")));
				dummySetColumns.add(o.getString("name"));
				dummySetValues.add("?");
				if(attributes.getNames().contains(o.getString("name"))){
					deleteValues.add(attributes.getValue(o.getString("name")));
				}else{
					deleteValues.add(null);
				}
			}
			String col = null;
			// With no column keys, col stays null and skipNulls drops it below. For example, row
			// keys a,b and column key c give PRIMARY KEY((a,b),c), while a single row key a and no
			// column keys give PRIMARY KEY(a).
			if(schemaObject.getColumnKeys().size()>0){
				col = Joiner.on(",").join(schemaObject.getColumnKeys().toArray());
			}
			String row = Joiner.on(",").join(schemaObject.getRowKeys().toArray());
			if(schemaObject.getRowKeys().size()>1){
				row = Joiner.on("").join("(" , row , ")");
			}
			Joiner keyJoiner = Joiner.on(",").skipNulls();
			String primaryKeyPortion = "PRIMARY KEY(" + keyJoiner.join( row ,col ) +")";
			String columnsPart = tableColumns.join(columns.toArray());
			
			String createTablePortion = Joiner.on(",").join( columnsPart ,primaryKeyPortion);
			String tableSpace = Joiner.on(".").join(query.getKeyspaceName(),query.getTableName());
			String schema = "CREATE TABLE " + tableSpace +"(" + createTablePortion + ")";
			// Every column is written with a one-second TTL, so the recorded cells expire one
			// second after their write time.
			String deleteViaInsertQuery = "INSERT INTO "+tableSpace+"("+ Joiner.on(",").join(dummySetColumns.toArray()) + ") VALUES ("+ Joiner.on(",").join(dummySetValues.toArray()) +") USING TTL 1";
			String uniqueIdentifier = RecoveryUtil.getUniqueId(attributes, schemaObject); 
			File deletePath = new File(CassandraConstants.backUpDir + File.separator + uniqueIdentifier.toString()+File.separator + query.getKeyspaceName()+File.separator + query.getTableName());
			deletePath.mkdirs();
			writer = RecoveryUtil.getWriter(schema, deleteViaInsertQuery, deletePath.getPath());
			writer.addRow(deleteValues);
		}catch(Exception e){
			// Errors are logged rather than rethrown, so a failed delete backup does not fail the
			// caller.
			LoggerUtil.cassandraLogger.log(Level.SEVERE, "Exception in recovery module : DeleteBackUp " +LoggerUtil.getStackTrace(e));
		}finally{
			if(writer!=null){
				writer.close();
			}
		}
	}
}
