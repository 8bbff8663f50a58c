/*
 * Writes the values of an insert query as one row into a new SSTable directory. The table's
 * columns and keys come from the schema holder and build a CREATE TABLE statement. The INSERT
 * covers only the columns the query names, and gains a TTL marker when the query carries a
 * positive TTL. The row lands in backUpDir/<unique id>/<keyspace>/<table>. Any exception is logged
 * and swallowed, and a writer that was opened is closed in finally.
 */
package com.talrazo.recovery.module;

import com.datastax.oss.driver.shaded.guava.common.base.Joiner;
import com.talrazo.cassandra.query.InsertQuery;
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

class InsertBackUp
{
	void backUpInserts(InsertQuery query) throws Exception{
		CQLSSTableWriter writer = null;
		try {
			// Any non-null global flag, true or false, moves on; the table's own isBackUpRequired
			// then decides.
			if(CassandraConstants.isBackUpRequired!=null){
				CassandraSchema schemaObject = CassandraSchemaHolder.getSchemaObject(query.getKeyspaceName(), query.getTableName());
				if(schemaObject.isBackUpRequired()){
					Iterator<JSONObject> columnObjects = schemaObject.getColumns().iterator();
					QueryAttributes attributes = query.getQueryAttributes();
					Joiner columsJoin = Joiner.on(" ");
					Joiner tableColumns = Joiner.on(",");
					List<String> columns = new ArrayList<>();
					List<String> preparedValues = new ArrayList<>();
					while (columnObjects.hasNext()) 
					{
						JSONObject o = columnObjects.next();
						// Every schema column goes into the table definition, but a marker is
						// added only for columns present in the query, so the VALUES list matches
						// the named columns one to one.
						columns.add(columsJoin.join(o.getString("name"),o.get("type")));
						if(attributes.getNames().contains(o.getString("name"))){
							preparedValues.add("?");
						}
					}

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
					String createTablePortion = Joiner.on(",").join( tableColumns.join(columns.toArray()) ,primaryKeyPortion);
					String tableSpace = Joiner.on(".").join(query.getKeyspaceName(),query.getTableName());
					String schema = "CREATE TABLE " + tableSpace +"(" + createTablePortion + ")";
					// Column order here comes from attributes.getNames(), while the row written
					// below comes from attributes.getValues(); both must be in the same order for
					// each value to land in its column.
					String insertQuery = "INSERT INTO "+tableSpace+"("+ Joiner.on(",").join(attributes.getNames().toArray()) + ") VALUES ("+ Joiner.on(",").join(preparedValues.toArray()) +")";

					if(attributes!=null&attributes.getQueryTTL()!=null&&attributes.getQueryTTL()>0 ){
						insertQuery = Joiner.on(" ").join(insertQuery, "USING TTL", "?" );
					}

					String uniqueIdentifier = RecoveryUtil.getUniqueId(attributes, schemaObject); 
					File creationPath = new File(CassandraConstants.backUpDir + File.separator + uniqueIdentifier.toString() +File.separator + query.getKeyspaceName()+File.separator + query.getTableName());
					creationPath.mkdirs();
					writer = RecoveryUtil.getWriter(schema, insertQuery, creationPath.getPath());
					List<Object> insertValues = attributes.getValues();
					// The TTL is appended after the column values so it binds to the trailing
					// USING TTL ? marker; names id,name with a TTL of 60 bind id, name, then 60.
					if(attributes.getQueryTTL()!=null&&attributes.getQueryTTL()>0 ){
						insertValues.add(attributes.getQueryTTL());
					}
					writer.addRow(insertValues);
				}
			}
		} 
		catch (Exception e) 
		{
			LoggerUtil.cassandraLogger.log(Level.SEVERE, "Exception in recovery module : InsertBackUp " +LoggerUtil.getStackTrace(e));
		}finally{
			if(writer!=null){
				writer.close();
			}
		}
	}
}
