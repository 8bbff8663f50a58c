/*
 * Runs a CQuery against Cassandra through an AccessWrapper and turns the driver result into a
 * CassandraResultSet. An optional validator can veto the query, in which case nothing runs and
 * null is returned. Plain, prepared and partition batches larger than the configured maximum are
 * split into consecutive sub-batches that keep the caller's consistency level. Each run is timed
 * and wrapped in a metrics handler loaded by class name, and failed queries other than invalid
 * ones are handed to FailureBackUp. A post-execution hook and the metrics handler are called in
 * all cases, and their own errors are only logged.
 */
package com.talrazo.framework.cassandra;

import com.datastax.oss.driver.api.core.DriverExecutionException;
import com.datastax.oss.driver.api.core.cql.ExecutionInfo;
import com.datastax.oss.driver.api.core.cql.ResultSet;
import com.datastax.oss.driver.api.core.cql.Row;
import com.datastax.oss.driver.api.core.cql.SimpleStatement;
import com.datastax.oss.driver.api.core.metadata.Node;
import com.datastax.oss.driver.api.core.servererrors.InvalidQueryException;
import com.datastax.oss.driver.api.core.servererrors.ReadTimeoutException;
import com.talrazo.cassandra.query.BatchQuery;
import com.talrazo.cassandra.query.CQuery;
import com.talrazo.cassandra.query.CQueryAbstract;
import com.talrazo.cassandra.query.PartitionBatch;
import com.talrazo.cassandra.query.PreparedBatch;
import com.talrazo.cassandra.query.PreparedQuery;
import com.talrazo.cassandra.query.SelectQuery;
import com.talrazo.cassandra.util.CassandraConstants;
import com.talrazo.cassandra.util.LoggerUtil;
import com.talrazo.recovery.module.FailureBackUp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

public class QueryWrapper implements  CassandraConnector {

	ArrayList<SimpleStatement> statements = new ArrayList<SimpleStatement>();
	AccessWrapper wrapper = null;
	/**
	 * Copied onto the access wrapper at the start of every execute call.
	 */
	boolean doNotRetry = false;

	public void setDoNotRetry(Boolean doNotRetry) {
		this.doNotRetry = doNotRetry;
	}

	/**
	 * Only a positive value is passed to the access wrapper; zero or less leaves the wrapper's own
	 * setting in place.
	 */
	int retryEfforts = 0;

	public void setRetryEfforts(int retryEfforts) {
		this.retryEfforts = retryEfforts;
	}
	
	private Boolean doNotSwitchConsistencyForLocal = false;
	
	/**
	 * Passed on to the access wrapper before each execution, to keep it from
	 * switching the consistency level for local queries.
	 * @param doNotSwitchConsistencyForLocal
	 */
	public void setDoNotSwitchConsistencyForLocal(Boolean doNotSwitchConsistencyForLocal) {
		this.doNotSwitchConsistencyForLocal = doNotSwitchConsistencyForLocal;
	}


	/**
	 * Milliseconds spent executing the most recent query; reset to 0 at the start of each execute
	 * call.
	 */
	Long queryTime = 0L;

	public Long getQueryTime() {
		return queryTime;
	}


	/**
	 * Milliseconds from the end of the query to the end of row collection, for the most recent
	 * call.
	 */
	Long processTime = 0L;


	public Long getProcessTime() {
		return processTime;
	}


	/**
	 * 
	 * Create a Query using which Select, Insert, Update or Delete 
	 * operations can be executed
	 * 
	 * @param keyspace - the keyspace the underlying access wrapper is created for
	 * 
	 * @throws Exception - the failure reason is sent as the exception
	 */
	public QueryWrapper(String keyspace) throws Exception {
		try {
			this.wrapper = new AccessWrapper(keyspace);
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Same as the two-argument form with no validator, so the query always runs.
	 */
	@Override
	public CassandraResultSet execute(CQuery dbQuery) throws Exception {
		return execute(dbQuery,null);
	}

	@Override
	public CassandraResultSet execute(CQuery dbQuery,CassandraValidator verifier) throws Exception {

		//Prepare the QueryObject and do the Operation

		CassandraResultSet csResult = null;
		ExecutionInfo execInfo = null;
		long queryStartTime = 0;
		long queryDuration = 0, queryDataProcessTime = 0;
		Node host = null;
		ResultSet result = null;
		Boolean verify = false;
		Long tx = 0L, rx = 0L;
		// Reset so a value from an earlier call is not reported for this one.
		queryTime = 0L;

		// schema not compulsory
		if(verifier!=null) {
			verify = verifier.verify(dbQuery);
		} else {
			verify = true;
		}
		
		wrapper.setDoNotRetry(doNotRetry);
		if (retryEfforts > 0)
			wrapper.setRetryEfforts(retryEfforts);
		
		// When the validator rejects the query, no handler, hook or metrics run and null is
		// returned.
		if(verify){
			Throwable exp = null;
			CassandraMetricsHandler cassCall;
			try{
				// Any failure to load or cast the configured class, including a missing name,
				// falls back to the dummy handler, so metrics never stop a query.
				cassCall= (CassandraMetricsHandler) Class.forName(AccessWrapper.getCustomMetricClassName()).newInstance();
			}catch(Exception e){
				cassCall = new DummyCassandraMetricsHandler();
			}

			try {
				cassCall.start();
				queryStartTime = System.currentTimeMillis();
				try {
					wrapper.setDoNotUseSwtichConsistencyForLocal(doNotSwitchConsistencyForLocal);
					// Read on every call. A value of zero or less disables splitting.
					int MAX_QUERIES_PER_BATCH = CassandraConstants.getMaxQueriesPerBatch();

					if(dbQuery instanceof PartitionBatch){
						HashMap<String,BatchQuery> partitionQueries = ((PartitionBatch) dbQuery).getBatchStatements();
						// Each partition's batch is executed separately, at the level set on the
						// PartitionBatch; result keeps only the last batch's result set.
						for(BatchQuery batch:partitionQueries.values()){
							atLevelOf((PartitionBatch) dbQuery, batch);
							List<CQuery> allStatements = batch.getBatchStatements();
							int totalStatements = allStatements.size();
							// Example with 250 statements and a maximum of 100: sub-batches cover
							// 0–99, 100–199 and 200–249 and run in that order, and only the last
							// result set is kept.
							if (totalStatements > MAX_QUERIES_PER_BATCH && MAX_QUERIES_PER_BATCH > 0) {
								for (int i = 0; i < totalStatements; i += MAX_QUERIES_PER_BATCH) {
									int end = Math.min(i + MAX_QUERIES_PER_BATCH, totalStatements);
									List<CQuery> subList = allStatements.subList(i, end);
									// The partition's batch already carries the PartitionBatch's
									// level from the call above, so each sub-batch gets it too.
									BatchQuery newBatch = atLevelOf(batch, new BatchQuery());
									for (Iterator<CQuery> subListIter = subList.iterator(); subListIter.hasNext();) {
										CQuery subQuery = subListIter.next();
										newBatch.addToBatch(subQuery);
									}
									result = wrapper.execute(newBatch);
								}
							}else{
								result = wrapper.execute(batch);
							}
						}
					} else if (dbQuery instanceof BatchQuery) {
						List<CQuery> allStatements = ((BatchQuery) dbQuery).getBatchStatements();
						int totalStatements = allStatements.size();
						if (totalStatements > MAX_QUERIES_PER_BATCH && MAX_QUERIES_PER_BATCH > 0) {
							for (int i = 0; i < totalStatements; i += MAX_QUERIES_PER_BATCH) {
								int end = Math.min(i + MAX_QUERIES_PER_BATCH, totalStatements);
								List<CQuery> subList = allStatements.subList(i, end);
								BatchQuery newBatch = atLevelOf((BatchQuery) dbQuery, new BatchQuery());
								for (CQuery subQuery : subList) {
									newBatch.addToBatch(subQuery);
								}
								result = wrapper.execute(newBatch);
							}
						} else {
							result = wrapper.execute(dbQuery);
						}

					} else if (dbQuery instanceof PreparedBatch){

						List<CQuery> allStatements = ((PreparedBatch) dbQuery).getBatchStatements();
						int totalStatements = allStatements.size();
						if (totalStatements > MAX_QUERIES_PER_BATCH && MAX_QUERIES_PER_BATCH > 0) {
							for (int i = 0; i < totalStatements; i += MAX_QUERIES_PER_BATCH) {
								int end = Math.min(i + MAX_QUERIES_PER_BATCH, totalStatements);
								List<CQuery> subList = allStatements.subList(i, end);
								PreparedBatch newBatch = atLevelOf((PreparedBatch) dbQuery, new PreparedBatch());
								for (CQuery subQuery : subList) {
									// Every statement of a PreparedBatch must be a PreparedQuery,
									// or this cast throws.
									newBatch.addToBatch((PreparedQuery) subQuery);
								}
								result = wrapper.execute(newBatch);
							}
						} else {
							result = wrapper.execute(dbQuery);
						}
					} else {

						result = wrapper.execute(dbQuery);
					}
					queryTime = System.currentTimeMillis() - queryStartTime;
					queryDuration = queryTime;
				}  catch (InvalidQueryException ie) {
					// Invalid queries are rethrown without a backup, and queryDuration stays 0, so
					// processTime then spans the whole call.
					throw ie;
				} catch (Exception e) {
					// The query is saved for recovery before the error is rethrown, and the time
					// spent until the failure is still recorded.
					new FailureBackUp(dbQuery).backUp();
				
					queryTime = System.currentTimeMillis() - queryStartTime;
					queryDuration = queryTime;
					throw e;
				}

				// A null result leaves csResult null, and null is returned to the caller.
				if(result != null) {
					csResult = new CassandraResultSet();
					csResult.setQueryStartTime(queryStartTime);
					csResult.setQueryDuration(queryDuration);
					execInfo = result.getExecutionInfo();
					boolean paginationRequired = false;
					try {
						if(dbQuery instanceof SelectQuery) {
							paginationRequired = ((SelectQuery)dbQuery).isPaginated();
						}
						if(paginationRequired) {
							// The paging state is stored as text only for paginated selects, and
							// stays null when the driver reports none.
							csResult.setPagingState(
									execInfo.getSafePagingState() == null ? null
											: execInfo.getSafePagingState().toString());
						}
						csResult.setData(addResults(result, paginationRequired));
					} catch (DriverExecutionException error) {

							// On these driver errors the rows are read once more from the same
							// result set, and a second failure propagates.
							try {
								csResult.setData(addResults(result, paginationRequired));
							} catch (Exception e) {
								throw e;
							}

					} catch (ReadTimeoutException ro) {
						try {
							csResult.setData(addResults(result, paginationRequired));
						} catch (Exception e) {
							throw e;
						}
					} catch (AssertionError assertionError) {
						try {
							csResult.setData(addResults(result, paginationRequired));
						} catch (Exception e) {
							throw e;
						}
					}

					catch (Exception e) {
						throw e;
					}

					// Records the coordinator node that served the query, which is also reported
					// to the metrics handler.
					if(execInfo != null) {
						host = execInfo.getCoordinator();
						csResult.setQueriedHost(host);		
					}
				}

			} catch(Exception e) {
				// Kept so the metrics details carry the failure.
				exp = e;
				throw e;
			} finally {
				//the cass metric might cause exception, so we need to protect connector for that
				try {
					

					try {
						if(AccessWrapper.postQueryExecution!=null) {
							// Called on success and failure alike, so csResult may be null here.
							AccessWrapper.postQueryExecution.process(dbQuery, csResult);
						}
					} catch(Exception postQueExp) {
						LoggerUtil.cassandraLogger.log(Level.SEVERE, "Exception calling postQueryExecution -> ",postQueExp);
					}
					
					String queryString = "";
					int resultSize = 0;
					if(dbQuery != null) {
						queryString = dbQuery.getQueryString();
						// The request size is taken as the query string length in characters.
						tx = new Long(queryString.length());
					}

					if(csResult != null) {
						resultSize = csResult.getData().size();
					}

					//process time - the time taken to process the data from DB to CassandraResultSet
					queryDataProcessTime = System.currentTimeMillis() - queryStartTime - queryDuration;
					processTime = queryDataProcessTime;
					ExecutionDetails details = new ExecutionDetails(queryString,
							host, queryStartTime,
							System.currentTimeMillis(),
							queryDuration, queryDataProcessTime, resultSize,
							tx,
							rx, exp);
					cassCall.complete(details);

				} catch (Exception e) {
					LoggerUtil.cassandraLogger.log(Level.SEVERE, "Exception while pushing data to MI ", e);
				}

			}			
		}


		return csResult;
	}

	/**
	 * Gives a batch that is sent the level set on the caller's batch; without one it keeps its
	 * default.
	 */
	private static <T extends CQueryAbstract> T atLevelOf(CQueryAbstract callersBatch, T sentBatch) {
		if (callersBatch.getConsistency() != null) {
			sentBatch.setConsistency(callersBatch.getConsistency());
		}
		return sentBatch;
	}

	/**
	 * Collects the rows of the result set. When paginated, only the rows
	 * already available without fetching are taken.
	 * 
	 * @param resultSet - the result object
	 * @param paginateResult - whether only the current page is to be read
	 * @return the collected rows
	 */
	private List<Row> addResults(ResultSet resultSet, boolean paginateResult) {
		if(paginateResult) {
			List<Row> rows = new ArrayList<Row>();
			// Stops after the rows already buffered, so iterating does not fetch the next page.
			// For example, with 50 buffered rows the loop ends after the 50th.
			int remaining = resultSet.getAvailableWithoutFetching();
			for (Row row : resultSet) {
				rows.add(row);
				if(--remaining == 0) {
					break;    
				}
			}

			return rows;
		} else {
			return addAllResults(resultSet);
		}
	}

	/**
	 * Collects all rows of the result set, fetching further pages as the iteration needs them.
	 * 
	 * @param resultSet - the result object
	 * @return the collected rows
	 */
	private List<Row> addAllResults(ResultSet resultSet) {

		List<Row> rows = new ArrayList<Row>();
		for (Row row : resultSet) {
			if (resultSet.getAvailableWithoutFetching() == 100 && !resultSet.isFullyFetched()) {
				long nbQueryTime = System.currentTimeMillis();
				queryTime += (System.currentTimeMillis() - nbQueryTime);
			}

			rows.add(row);
		}
		return rows;
	}
}
