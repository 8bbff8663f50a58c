/*
 * Builds the two helpers the recovery backup needs: an SSTable writer for a given CREATE TABLE and
 * insert/update statement, and a directory-safe identifier for one backed-up write. Both catch any
 * exception and log it at SEVERE instead of throwing, so callers get null or an empty string on
 * failure.
 */
package com.talrazo.recovery.module;

import com.datastax.oss.driver.shaded.guava.common.base.Joiner;
import com.talrazo.cassandra.query.QueryAttributes;
import com.talrazo.cassandra.util.LoggerUtil;
import com.talrazo.cassandra.util.RandomGenerator;
import com.talrazo.framework.cassandra.CassandraSchema;

import java.util.UUID;
import java.util.logging.Level;

import org.apache.cassandra.io.sstable.CQLSSTableWriter;

public class RecoveryUtil {
		
		static BuilderMap builderMap = new BuilderMap();
		
		static  Boolean backUpConfirgured =  false;
		/**
		 * Returns null when the builder throws, for example on unparsable CQL or an unusable
		 * directory, after logging the stack trace.
		 */
		public static CQLSSTableWriter getWriter(String schemaQuery, String preparedBase, String dir) {
			CQLSSTableWriter sstableWriter = null;
			try {
				
				 sstableWriter =  CQLSSTableWriter.builder()
										.forTable(schemaQuery)
										.inDirectory(dir) 
										.using(preparedBase)
										.build(); 
				
				
				
			}
			 
			catch(Exception e)
			{
				LoggerUtil.cassandraLogger.log(Level.SEVERE,
						"Exception in recovery module : RecoveryUtil "+LoggerUtil.getStackTrace(e));
				
			}
			return sstableWriter;
		}

		
		/**
		 * Produces nanoTime, a 16-character alphanumeric random string and a key suffix, joined by
		 * "_", so two backups of the same key still differ.
		 */
		public static String getUniqueId(QueryAttributes attributes, CassandraSchema schemaObject)
				throws Exception {
            String idFromClause = "";
            String uniqueIdentifier = "";
			
			try {
				// Each key takes its value from the WHERE attributes, falling back to the SET
				// values; keys whose values are neither Long nor UUID add nothing.
				for(String rowKey : schemaObject.getRowKeys())
				{
					Object value = attributes.getValue(rowKey);
					if(value == null)
					{
						value = attributes.getUpdateQueryValue(rowKey);
					}
					if(value == null)
					{
						continue;
					}
					if(value instanceof Long)
					{
						// The accumulator starts empty, so a Long key 42 yields "_42", and the
						// final id looks like "<nanos>_<random>__42".
						idFromClause = Joiner.on("_").join(idFromClause,String.valueOf(value));
						
					}else if(value instanceof UUID)
					{
						
						// Only the text before the first hyphen of the UUID is kept, which keeps
						// the directory name short.
						idFromClause = Joiner.on("_").join(idFromClause,String.valueOf(value).split("-")[0]);
					}
					
				}
				for(String columnKey : schemaObject.getColumnKeys())
				{
					
					Object value = attributes.getValue(columnKey);
					if(value == null)
					{
						value = attributes.getUpdateQueryValue(columnKey);
					}
					if(value == null)
					{
						continue;
					}
					if(value instanceof Long)
					{
						idFromClause = Joiner.on("_").join(idFromClause,String.valueOf(value));
						
					}else if(value instanceof UUID)
					{
						
						idFromClause = Joiner.on("_").join(idFromClause,String.valueOf(value).split("-")[0]);
					}
					
				}

				
				// With no Long or UUID key values, the id ends in a bare trailing "_".
				uniqueIdentifier = Joiner.on("_").join(System.nanoTime(),RandomGenerator.
						generateRandomString(16, RandomGenerator.Mode.ALPHANUMERIC), idFromClause);
				
				
			} catch(Exception e) {
				LoggerUtil.cassandraLogger.log(Level.SEVERE,
						"Exception in recovery module : RecoveryUtil "+LoggerUtil.getStackTrace(e)); 
				
			}
			return uniqueIdentifier;
	}



}
