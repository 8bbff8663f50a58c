/*
 * Routes a write query to the backup class for its kind, once the global Cassandra backup switch
 * is on. Selects are ignored, while inserts, updates and deletes each go to their own class. Plain
 * batches are split, and each insert, update or delete statement inside is backed up on its own.
 * Prepared batches and prepared queries go to their prepared handlers.
 */
package com.talrazo.recovery.module;

import com.talrazo.cassandra.query.BatchQuery;
import com.talrazo.cassandra.query.CQuery;
import com.talrazo.cassandra.query.DeleteQuery;
import com.talrazo.cassandra.query.InsertQuery;
import com.talrazo.cassandra.query.PreparedBatch;
import com.talrazo.cassandra.query.PreparedQuery;
import com.talrazo.cassandra.query.SelectQuery;
import com.talrazo.cassandra.query.UpdateQuery;
import com.talrazo.cassandra.util.CassandraConstants;

public class FailureBackUp 
{
	/**
	 * The query passed in at construction; backUp reads it and picks a handler by its runtime
	 * type.
	 */
	CQuery query;
	
	public FailureBackUp(CQuery cQuery) throws Exception
	{
		this.query = cQuery;
	}
	
	public void backUp() throws Exception
	{
		if(! CassandraConstants.isCassandraBackUpRequired())
		{
			return;
		}
		
		if(query instanceof SelectQuery){
			return;
		}
		if(query instanceof InsertQuery)
		{
			InsertBackUp backup = new InsertBackUp();
			backup.backUpInserts((InsertQuery)query);
		}
		else if(query instanceof UpdateQuery)
		{
			UpdateBackUp backup = new UpdateBackUp();
			backup.backUpUpdates((UpdateQuery)query);
		}
		else if(query instanceof DeleteQuery)
		{
			DeleteBackUp backup = new DeleteBackUp();
			backup.backUpDeletes((DeleteQuery)query);
		}
		else if(query instanceof BatchQuery)
		{
			// Batch members of any other type are skipped without error.
			for(CQuery batchQuery : ((BatchQuery)query).getBatchStatements())
			{
				if(batchQuery instanceof InsertQuery)
				{
					InsertBackUp backup = new InsertBackUp();
					backup.backUpInserts((InsertQuery)batchQuery);
				}
				else if(batchQuery instanceof UpdateQuery)
				{
					UpdateBackUp backup = new UpdateBackUp();
					backup.backUpUpdates((UpdateQuery)batchQuery);
				}
				else if(batchQuery instanceof DeleteQuery)
				{
					DeleteBackUp backup = new DeleteBackUp();
					backup.backUpDeletes((DeleteQuery)batchQuery);
				}
			}
		}
		else if(query instanceof PreparedBatch){
            PreparedBatchBackUp batches = new PreparedBatchBackUp();
            batches.backupBatch((PreparedBatch)query);
        }else if(query instanceof PreparedQuery){
            PreparedQueryBackUp backUp = new PreparedQueryBackUp();
            backUp.backUpQuery((PreparedQuery)query);
        }
	}

}
