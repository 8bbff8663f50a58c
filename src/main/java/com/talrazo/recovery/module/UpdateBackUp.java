/*
 * Writes a single UPDATE as a local SSTable row so it can be replayed later, but only when the
 * global backup flag and the table's schema both ask for it. It rebuilds a CREATE TABLE statement
 * from the schema's column JSON and key lists, and an UPDATE statement from the query's SET and
 * WHERE attributes. It then uses RecoveryUtil for a unique directory name and a writer. The bind
 * values passed to the writer must follow the order of the placeholders in that UPDATE.
 */
package com.talrazo.recovery.module;

import com.datastax.oss.driver.shaded.guava.common.base.Joiner;
import com.talrazo.cassandra.query.QueryAttributes;
import com.talrazo.cassandra.query.UpdateQuery;
import com.talrazo.cassandra.util.CassandraConstants;
import com.talrazo.cassandra.util.LoggerUtil;
import com.talrazo.framework.cassandra.CassandraSchema;
import com.talrazo.framework.cassandra.CassandraSchemaHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.apache.cassandra.io.sstable.CQLSSTableWriter;
import org.json.JSONObject;

class UpdateBackUp {
		
	void backUpUpdates(UpdateQuery query) throws Exception {

		CQLSSTableWriter writer = null;
		try {
			// A null flag counts as off; only Boolean true lets the backup run.
			if(CassandraConstants.isBackUpRequired == null ||
					(CassandraConstants.isBackUpRequired != null &&
							!CassandraConstants.isBackUpRequired)) {
				return;
			}
			
			
			CassandraSchema schemaObject = CassandraSchemaHolder.getSchemaObject(query.getKeyspaceName(), query.getTableName());
			if(schemaObject.isBackUpRequired()) {

				Iterator<JSONObject> columnObjects  =  schemaObject.getColumns().iterator();
				QueryAttributes attributes = query.getQueryAttributes();

				Joiner columsJoin =  Joiner.on(" ");
				Joiner tableColumns = Joiner.on(",");

				List<String> columns = new ArrayList<String>();

				String preparedValues = new String();
				String whereValues = new String();

				while(columnObjects.hasNext()) {
					JSONObject obj = columnObjects.next();
					// Each column definition is "name type", for example "id bigint".
					columns.add(columsJoin.join(obj.getString("name"),obj.get("type")));
				}


				/***** preparing where clause values *****/

				List<String> whereClauses = new ArrayList<String>();
				for(String name : attributes.getNames()) {
					// Every WHERE attribute becomes "name=?", joined with AND; getValues() at the
					// end must list values in this same order.
					whereClauses.add(Joiner.on("=").join(name, "?"));
				}
				whereValues = Joiner.on(" AND ").join(whereClauses.toArray());

				/***** end *****/

				/***** update query *****/
				List<String> assignments = new ArrayList<String>();
				for(String name : attributes.getUpdateQueryNames()) {
					if(attributes.getUpdateQueryValue(name) instanceof Map) {
						// Map values are always merged, giving "m=m+?".
						assignments.add(Joiner.on("=").join(name, Joiner.on("+").join(name, "?")));
					}
					else if(attributes.getUpdateQueryValue(name) instanceof Set) {
						if(attributes.getOperationType().equals(UpdateQuery.OperationType.ADD)) {
							assignments.add(Joiner.on("=").join(name, Joiner.on("+").join(name, "?")));
						}
						else if(attributes.getOperationType().equals(UpdateQuery.OperationType.REMOVE)) {
							// Removing from a set gives "s=s-?".
							assignments.add(Joiner.on("=").join(name, Joiner.on("-").join(name, "?")));
						}

					}
					else if(attributes.getUpdateQueryValue(name) instanceof List) {
						if(attributes.getOperationType().equals(UpdateQuery.OperationType.ADD)) {
							if(attributes.getOrderType().equals(UpdateQuery.ListConstants.APPEND)) {
								assignments.add(Joiner.on("=").join(name, Joiner.on("+").join(name, "?")));
							}
							else if(attributes.getOrderType().equals(UpdateQuery.ListConstants.PREPEND)) {
								// Prepend puts the placeholder first, "l=?+l"; an unknown order
								// type falls back to append.
								assignments.add(Joiner.on("=").join(name, Joiner.on("+").join("?", name)));
							}
							else {
								assignments.add(Joiner.on("=").join(name, Joiner.on("+").join(name, "?")));
							}
						}
						
						else if(attributes.getOperationType().equals(UpdateQuery.OperationType.REMOVE)) {
							assignments.add(Joiner.on("=").join(name, Joiner.on("-").join(name, "?")));
						}

					}
					else {
						// Non-collection values are plain assignments, "c=?".
						assignments.add(Joiner.on("=").join(name, "?"));
					}


				}
				// For example "SET a=?,m=m+?".
				preparedValues = Joiner.on(" ").join("SET", Joiner.on(",").join(assignments.toArray()));

				/***** end *****/


				String col =  null;

				if(schemaObject.getColumnKeys().size() > 0) {
					// Left null when there are no clustering keys, so the skipNulls joiner drops
					// it.
					col =  Joiner.on(",").join(schemaObject.getColumnKeys().toArray());
				}

				String row = Joiner.on(",").join(schemaObject.getRowKeys().toArray());

				if(schemaObject.getRowKeys().size() > 1) {

					// A composite partition key is parenthesised: row keys a,b and clustering key
					// c give "PRIMARY KEY((a,b),c)", while a single key a alone gives "PRIMARY
					// KEY(a)".
					row =  Joiner.on("").join("(",row,")");
				}


				Joiner keyJoiner = Joiner.on(",").skipNulls();

				String primaryKeyPortion = "PRIMARY KEY(" +  keyJoiner.join( row,col) + ")";
				String columnsPart  = tableColumns.join(columns.toArray());

				String createTablePortion  =  Joiner.on(",").join(columnsPart,primaryKeyPortion);
				String tableSpace = Joiner.on(".").join(query.getKeyspaceName(), query.getTableName());
				// For example "CREATE TABLE ks.t(id bigint,v text,PRIMARY KEY(id))".
				String schema  = "CREATE TABLE " + tableSpace + "("+createTablePortion+")";
				// Bind order is the TTL if one is set, then SET values, then WHERE values.
				if(attributes != null & attributes.getQueryTTL() != null && attributes.getQueryTTL() > 0) {
					// The result reads "UPDATE ks.t USING TTL ? SET v=? WHERE id=?", so the TTL is
					// the first bound value.
					preparedValues = Joiner.on(" ").join("USING TTL" , "?", preparedValues);
				}
				String updateQuery =  Joiner.on(" ").join("UPDATE", tableSpace, preparedValues, "WHERE",whereValues);

				String uniqueIdentifier = RecoveryUtil.getUniqueId(attributes,schemaObject);

				// A fresh identifier per call gives every backed-up update its own keyspace/table
				// directory under backUpDir.
				File updateDirPath = new File(CassandraConstants.backUpDir + File.separator+uniqueIdentifier+File.separator+query.getKeyspaceName()+File.separator+query.getTableName());
				updateDirPath.mkdirs();

				writer = RecoveryUtil.getWriter(schema,updateQuery,updateDirPath.getPath());

				List<Object> updateValues = new ArrayList<Object>();
				// The TTL is added only under the same positive-TTL test used to build the
				// statement, keeping the placeholder count and the value count aligned.
				if(attributes.getQueryTTL() != null && attributes.getQueryTTL() > 0) {
					updateValues.add(attributes.getQueryTTL());
				}
				updateValues.addAll(attributes.getUpdateQueryValues());
				updateValues.addAll(attributes.getValues());

				// One row per call, holding the TTL, then SET values, then WHERE values.
				writer.addRow(updateValues.toArray());
			}


		}	
		catch(Exception e)
		{	

			// Errors are logged and not rethrown, so a failed backup never fails the caller.
			LoggerUtil.cassandraLogger.log(Level.SEVERE,
					"Exception in recovery module : UpdateBackUp "+LoggerUtil.getStackTrace(e));


		}
		finally
		{
			if(writer != null)
			{

				// Closing finishes the SSTable files; it sits in finally so the writer is released
				// even if addRow fails.
				writer.close();
			}


		}


	}
	
}
