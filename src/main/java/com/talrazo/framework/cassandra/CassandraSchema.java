package com.talrazo.framework.cassandra;

import com.talrazo.cassandra.util.LoggerUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Metadata for one table. Column names, check columns and indexes are stored lower-cased, so
 * lookups on them need lower-case names.
 */
public class CassandraSchema {
	private String tableName, keyspaceName;
	private List<JSONObject> columns;
	private List<String> rowKeys;
	private List<String> columnKeys;
	private List<String> columnNames;
	private boolean backUpRequired;
	private boolean commonSpaceClusterName = false;
	private int maxSelectLimit = 0 ;


	public int getMaxSelectLimit() {
		return maxSelectLimit;
	}

	public void setMaxSelectLimit(int maxSelectLimit) {
		this.maxSelectLimit = maxSelectLimit;
	}

	public boolean isCommonSpaceClusterName() {
		return commonSpaceClusterName;
	}

	public void setCommonSpaceClusterName(boolean commonSpaceClusterName) {
		this.commonSpaceClusterName = commonSpaceClusterName;
	}

	public boolean isBackUpRequired() {
		return backUpRequired;
	}

	public void setBackUpRequired(boolean backUpRequired) {
		this.backUpRequired = backUpRequired;
	}



	public List<String> getColumnNames() {
		return columnNames;
	}

	private boolean conditionRequired = false;
	HashMap<String,CheckColumn> checkColumns;
	private LinkedHashMap<String,String> indexes;
	private HashMap<String,String> orderby;

	public boolean getConditionRequired()
	{
		return this.conditionRequired;
	}

	void setConditionRequired(Boolean cond)
	{
		this.conditionRequired = cond;
	}

	CassandraSchema(String keyspaceName, String tableName){
		this.keyspaceName=keyspaceName;
		this.tableName=tableName;
		this.columns=new ArrayList<JSONObject>();
		this.rowKeys=new ArrayList<String>();
		this.columnKeys=new ArrayList<String>();
		this.indexes=new LinkedHashMap<String, String>();
		this.orderby=new HashMap<String, String>();
		this.columnNames=new ArrayList<String>();
		this.checkColumns = new HashMap<String, CheckColumn>();
	}

	/**
	 * Adds a column to the column list associated with this object
	 *
	 * @param column The column to be added
	 */
	void insertNewColumn(JSONObject column) throws JSONException {
		this.columns.add(column);
		// Only columnNames is lower-cased; the JSON object keeps the name as given.
		this.columnNames.add(column.getString("name").toLowerCase());
	}

	/**
	 * Adds a check column to the list
	 *
	 * @param  columnName and the IdFieldSeperator
	 */
	void setCheckColumnAttributes(String columnName, String IdFieldSeperator, int IdFieldPosition)
	{
		CheckColumn column = new CheckColumn(columnName.toLowerCase(), IdFieldSeperator, IdFieldPosition);
		// Keyed by the lower-cased name, so a second call for the same column replaces the first.
		checkColumns.put(columnName.toLowerCase(), column);
	}

	/**
	 * Adds a check column to the list
	 *
	 * @param  columnName
	 */
	void setCheckColumnAttributes(String columnName)
	{
		CheckColumn column = new CheckColumn(columnName.toLowerCase());
		checkColumns.put(columnName.toLowerCase(), column);
	}

	public List<CheckColumn> getCheckColumns(){
		// A new list is built on each call, and its order follows HashMap iteration, not
		// insertion.
		List<CheckColumn> checkColumns = new ArrayList<CheckColumn>();
		for(String column: this.checkColumns.keySet())
		{
			checkColumns.add(this.checkColumns.get(column));
		}
		return checkColumns;
	}
	/**
	 * Adds a column to the row key associated with this object
	 *
	 * @param primaryKey The primary key
	 */
	void insertRowKey(String primaryKey) {
		// Insertion order is the position reported by getRowKeyPosition; duplicates are not
		// checked.
		this.rowKeys.add(primaryKey);
	}

	/**
	 * Adds a column to the column key associated with this object
	 *
	 * @param primaryKey The primary key
	 */
	void insertColumnKey(String primaryKey) {
		this.columnKeys.add(primaryKey);
	}

	/**
	 * Returns the row key columns of the table associated with this object
	 *
	 * @return The array of columns in the row key
	 */
	public List<String> getRowKeys() {
		return this.rowKeys;
	}

	/**
	 * Returns the column key columns of the table associated with this object
	 *
	 * @return The array of columns in the column key
	 */
	public List<String> getColumnKeys() {
		return this.columnKeys;
	}



	/**
	 * Returns whether this column is present in the row key
	 *
	 * @param column The column to be checked
	 * @return true if the column is part of the row key
	 */
	public Boolean isRowKey(String column) {
		// The match is exact and case-sensitive against the names as inserted.
		if(this.rowKeys.contains(column)){
			return true;
		}
		return false;
	}

	/**
	 * Returns whether this column is present in the column key
	 *
	 * @param column The column to be checked
	 * @return true if the column is part of the column key
	 */
	public Boolean isColumnKey(String column) {
		if(this.columnKeys.contains(column)){
			return true;
		}
		return false;
	}

	/**
	 * Returns the position of the specified column key component in the row key
	 *
	 * @param column The row key component
	 * @return The 0-based position of the column in the row key
	 * (-1 if absent)
	 */
	public int getRowKeyPosition(String column) {
		return this.rowKeys.indexOf(column);
	}

	/**
	 * Compares against the JSON name with exact case, unlike getColumnType; returns null when
	 * nothing matches or a JSONException is logged.
	 */
	public JSONObject getColumnDetails(String column){
		try{
			Iterator iterator = this.columns.iterator();
			while(iterator.hasNext()){
				JSONObject colDetails = (JSONObject) iterator.next();
				if(colDetails.has("name") && colDetails.getString("name").equals(column)){
					return colDetails;
				}
			}
		}catch(JSONException e){
			LoggerUtil.cassandraLogger.log(Level.SEVERE, LoggerUtil.getStackTrace(e));
		}
		return null;
	}

	/**
	 * Returns the columns of the table associated with this object
	 *
	 * @return The columns of the table
	 */
	public List<JSONObject> getColumns() {
		return this.columns;
	}


	/**
	 * Returns the name of the table associated with this object
	 *
	 * @return The name of the table
	 */
	public String getTableName() {
		return this.tableName;
	}

	/**
	 * Returns the name of the database/keyspace associated with this object
	 *
	 * @return The name of the keyspace
	 */
	public String getKeyspaceName() {
		return this.keyspaceName;
	}

	void setIndex(String indexName,String columnName)
	{
		// Both sides are lower-cased. Reusing an index name replaces its column, while the
		// LinkedHashMap keeps the position of the first insertion.
		indexes.put(indexName.toLowerCase(), columnName.toLowerCase());
	}

	public LinkedHashMap<String,String> getIndexes()
	{
		return indexes;
	}

	void setOrderByConstraints(String key,String order)
	{
		// Keys are stored as given, not lower-cased, so getOrder needs the same spelling.
		orderby.put(key, order);
	}

	public String getOrder(String key)
	{
		if(orderby.containsKey(key))
		{
			return orderby.get(key);
		}
		return null;
	}

	/** Get the column type from the given column name
	 *
	 * @param columnName the column name
	 * @return The String representation of column type
	 * @throws Exception
	 */
	public String getColumnType(String columnName) throws Exception
	{
		// Requires the lower-case name to be in columnNames first, then matches the JSON name
		// ignoring case.
		if(columnNames.contains(columnName))
		{
			for(JSONObject col : columns)
			{
				if(col.getString("name").equalsIgnoreCase(columnName))
				{
					return col.getString("type");
				}
			}
		}
		return null;
	}

	/**
	 * Keys were stored lower-cased, so a mixed-case name returns false.
	 */
	public boolean isCheckColumn(String name) {
		if(checkColumns.containsKey(name))
			return true;
		return false;
	}
}
