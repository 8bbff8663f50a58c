package com.talrazo.cassandra.query;

import com.datastax.oss.driver.api.core.ConsistencyLevel;
import com.datastax.oss.driver.api.core.cql.SimpleStatement;
import com.datastax.oss.driver.api.core.cql.Statement;
import com.datastax.oss.driver.api.querybuilder.QueryBuilder;
import com.datastax.oss.driver.api.querybuilder.insert.Insert;
import com.datastax.oss.driver.api.querybuilder.insert.InsertInto;
import com.datastax.oss.driver.api.querybuilder.term.Term;
import com.talrazo.cassandra.util.CassandraConstants;

import java.util.HashMap;
import java.util.Map;

/**
 * This will be used for only Unprepared Insert Queries
 * 
 */
public class InsertQuery extends CQueryAbstract {

	private String[] names;
	private Map<String, Term> insertValues = null;
	private QueryAttributes insertClauses = new QueryAttributes();

	String keyspaceName;
	String tableName;
	int ttlValue;
	long timestamp;

	@Override
	public QueryAttributes getQueryAttributes() {
		return insertClauses;
	}

	boolean ifnotexist = false;

	private Statement statement;

	private String queryString;

	/**
	 * Created once per query; each build calls values() on it with the current map.
	 */
	private InsertInto qb = null;
	private ConsistencyLevel consistency = CassandraConstants.defaultConsistency;

	public InsertQuery(String keyspaceName, String tableName) {
		this.keyspaceName = keyspaceName;
		this.tableName = tableName;
		qb = QueryBuilder.insertInto(keyspaceName, tableName);
		insertValues = new HashMap<String, Term>();
	}

	public void insertIfNotExist(boolean ifNotExists) {
		this.ifnotexist = ifNotExists;
	}

	/**
	 * To set the name of the columns used in the insert query
	 *
	 * @param listOfColumns
	 *            - name of the columns names
	 */
	public void setNames(String... listOfColumns) {
		// Must be called before setValues, which indexes into this array by position.
		names = listOfColumns;
	}

	/**
	 * To set the values for the columns for the insert queries
	 * 
	 * @param listOfValues
	 *            - values in the order of the column names
	 */
	public void setValues(Object... listOfValues) {
		// Values pair with names by position. More values than names throws
		// ArrayIndexOutOfBoundsException, and fewer leaves the remaining columns out. A repeated
		// name keeps the last value.
		for (int i = 0; i < listOfValues.length; i++) {
			insertValues.put(names[i], QueryBuilder.literal(listOfValues[i]));
			insertClauses.set(names[i], listOfValues[i]);
		}
	}

	/**
	 * A null argument throws NullPointerException when unboxed into the primitive field.
	 */
	public void setTimeStamp(Long timestamp) {
		this.timestamp = timestamp;
		insertClauses.setQueryTimeStamp(timestamp);
	}

	/**
	 * To set the time to live for the values returned (Internally uses
	 * usingTtl() function)
	 *
	 * @param ttl
	 *            - amount of time the values are considered valid (In Seconds)
	 */
	public void setTtl(int ttl) {
		ttlValue = ttl;
		insertClauses.setQueryTTL(ttl);
	}

	/**
	 * To set the time to live for the values returned (Internally uses
	 * usingTtl() function)
	 *
	 * @param ttlInSec
	 *            - amount of time the values are considered valid (In Seconds)
	 */
	public void setTtlInSec(int ttlInSec) {
		ttlValue = ttlInSec;
		insertClauses.setQueryTTL(ttlInSec);
	}

	/**
	 * For example, a unit whose integer value is 60 with value 5 gives 300 seconds. The product is
	 * int arithmetic and wraps on overflow.
	 */
	public void setTtlInSec(CassandraConstants.TTL_UNIT ttlUnit, int value) {

		setTtlInSec((ttlUnit.getIntegerValue()) * value);
	}

	private Statement constructQuery() {
		Insert insertStatement = qb.values(insertValues);
		// Timestamp and TTL are emitted only when positive; zero means unset.
		if (timestamp > 0) {
			insertStatement = insertStatement.usingTimestamp(timestamp);
		}
		if (ttlValue > 0) {
			insertStatement = insertStatement.usingTtl(ttlValue);
		}
		// IF NOT EXISTS turns the insert into a lightweight transaction.
		if (ifnotexist) {
			insertStatement = insertStatement.ifNotExists();
		}
		SimpleStatement insert = insertStatement.build()
				.setConsistencyLevel(consistency);
		queryString = insert.getQuery();
		return insert;
	}

	@Override
	void resetConsistency(Consistency consistency) {
		this.consistency = consistency.getConsistency();
	}

	@Override
	public Statement getQueryStatement() {
		// Rebuilt on every call from the current names, values and options.
		statement = constructQuery();
		return statement;
	}

	@Override
	public String getKeyspaceName() {
		return this.keyspaceName;
	}

	@Override
	public String getTableName() {
		return this.tableName;
	}

}
