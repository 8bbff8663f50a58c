/*
 * Sorts queries into separate BatchQuery groups, one for each partition. The key joins the
 * keyspace, the table and the query's value for each row key that the schema holder lists for that
 * table. getBatchStatements exposes the map of key to group.
 */
package com.talrazo.cassandra.query;

import com.datastax.oss.driver.api.core.cql.BatchStatementBuilder;
import com.datastax.oss.driver.api.core.cql.Statement;
import com.datastax.oss.driver.shaded.guava.common.base.Joiner;
import com.talrazo.cassandra.util.CassandraConstants;
import com.talrazo.framework.cassandra.CassandraSchema;
import com.talrazo.framework.cassandra.CassandraSchemaHolder;

import java.util.HashMap;
import java.util.List;

/**
 * To create the various batches on the basis of partition Will fetch the
 * partition keys of the tables and store it in the partition mapping.
 */
public class PartitionBatch extends CQueryAbstract {
	private BatchStatementBuilder completeBatch = new BatchStatementBuilder(CassandraConstants.getDefaultBatchType());
	/**
	 * Maps each partition key string to the batch that holds every query added for that partition.
	 */
	HashMap<String, BatchQuery> partitionMapping;

	public HashMap<String, BatchQuery> getBatchStatements() {
		return partitionMapping;
	}

	public PartitionBatch() {
		completeBatch.setConsistencyLevel(CassandraConstants.defaultConsistency);
		partitionMapping = new HashMap<>();
	}

	/**
	 * To add the query to the batch.
	 *
	 * @param query
	 *            - query to be added
	 * @throws Exception
	 */
	public void addToBatch(CQuery query) throws Exception {
		// For keyspace "ks", table "users" and a row key "id" whose value is 42, the key becomes
		// "ks_users_42". The Joiner throws NullPointerException on any null part, including a
		// missing attribute value.
		String partition = Joiner.on("_").join(query.getKeyspaceName(), query.getTableName());
		CassandraSchema schemaObject = CassandraSchemaHolder.getSchemaObject(query.getKeyspaceName(),
				query.getTableName());
		List<String> rowKeys = schemaObject.getRowKeys();
		for (String key : rowKeys) {
			partition = Joiner.on("_").join(partition, query.getQueryAttributes().getValue(key));
		}
		BatchQuery partitionBatches = partitionMapping.get(partition);
		if (partitionBatches == null) {
			partitionBatches = new BatchQuery();
		}
		// The query is added before the map is updated, so if the add throws, a newly made group
		// is never stored.
		partitionBatches.addToBatch(query);
		partitionMapping.put(partition, partitionBatches);
	}

	@Override
	void resetConsistency(Consistency consistency) {
		completeBatch.setConsistencyLevel(consistency.getConsistency());
	}

	@Override
	public Statement getQueryStatement() {
		return completeBatch.build();
	}

	@Override
	public String getKeyspaceName() {
		return null;
	}

	@Override
	public String getTableName() {
		return null;
	}

	@Override
	public QueryAttributes getQueryAttributes() {
		return null;
	}

}
