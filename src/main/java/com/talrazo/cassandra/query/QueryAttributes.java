/*
 * Holds the inputs for one query: clause name/value pairs, separate name/value pairs for an
 * update's assignments, an optional TTL and timestamp, list-order and operation types, and a list
 * of extra objects. Both maps keep insertion order, so the names list and values list returned for
 * each map line up index by index. The order and operation types can only be set from within this
 * package.
 */
package com.talrazo.cassandra.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

public class QueryAttributes  {

	private LinkedHashMap<String, Object> clauses;
	private LinkedHashMap<String, Object> updateQueryClauses;
	private UpdateQuery.ListConstants orderType;
	private UpdateQuery.OperationType operationType;
	/**
	 * Each call to setQueryExtras appends, so extras build up in call order and duplicates are
	 * kept.
	 */
	List<Object> queryExtras = new ArrayList<Object>();
	public void setQueryExtras(Object queryExtra) {
		queryExtras.add(queryExtra);
	}
	
	public List<Object> getQueryExtras(){
		return queryExtras;
	}

	public UpdateQuery.ListConstants getOrderType() {
		return orderType;
	}

	void setOrderType(UpdateQuery.ListConstants orderType) {
		this.orderType = orderType;
	}

	public UpdateQuery.OperationType getOperationType() {
		return operationType;
	}

	void setOperationType(UpdateQuery.OperationType operationType) {
		this.operationType = operationType;
	}

	public List<String> getUpdateQueryNames() {

		List<String> names = new ArrayList<String>();
		// Keys were already lower-cased on insert, so this leaves them unchanged; a repeated name
		// overwrote its value but kept its first position.
		for (String s : updateQueryClauses.keySet()) {
			names.add(s.toLowerCase());
		}

		return names;
	}

	public List<Object> getUpdateQueryValues() {
		List<Object> values = new ArrayList<Object>();
		for (Object value : updateQueryClauses.values())
			values.add(value);
		return values;
	}

	public void setUpdateClauses(String name, Object value) {

		this.updateQueryClauses.put(name.toLowerCase(), value);
	}

	private Integer queryTTL;
	private Long queryTimeStamp;

	public Integer getQueryTTL() {
		return queryTTL;
	}

	public void setQueryTTL(Integer queryTTL) {
		this.queryTTL = queryTTL;
	}

	public Long getQueryTimeStamp() {
		return queryTimeStamp;
	}

	public void setQueryTimeStamp(Long queryTimeStamp) {
		this.queryTimeStamp = queryTimeStamp;
	}

	public List<String> getNames() {
		List<String> names = new ArrayList<String>();
		for (String s : clauses.keySet()) {
			names.add(s.toLowerCase());
		}

		return names;
	}

	public List<Object> getValues() {
		List<Object> values = new ArrayList<Object>();
		for (Object s : clauses.values())
			values.add(s);
		return values;
	}

	/**
	 * Rebuilds the name list on each call; the index follows insertion order, and an out-of-range
	 * index throws IndexOutOfBoundsException.
	 */
	public String getName(int i) {
		return getNames().get(i);
	}

	public Object getValue(String name) {
		if (name != null && clauses.containsKey(name.toLowerCase()))
			return clauses.get(name.toLowerCase());
			
		else return null;
	}

	public Object getUpdateQueryValue(String name) {
		// Keys are lower-cased by setUpdateClauses, as getUpdateQueryNames returns them.
		return updateQueryClauses.get(name);
	}

	public QueryAttributes() {
		clauses = new LinkedHashMap<String, Object>();
		updateQueryClauses = new LinkedHashMap<String, Object>();
	}

	public void set(String name, Object value) {
		// Names are lower-cased here and in getValue, so lookups ignore case; setIn keeps the
		// name as given.
		this.clauses.put(name.toLowerCase(), value);
	}

	/**
	 * Stores the values as one string, e.g. setIn("id", 1, 2) stores "[1, 2]".
	 */
	public void setIn(String name, Object... values) {
		this.clauses.put(name.toString(), Arrays.toString(values));
	}

	/**
	 * Counts only clause entries; update clauses are not included.
	 */
	public int size() {
		return clauses.size();
	}

}
