/*
 * Accumulates the parts of one CQL UPDATE for a fixed keyspace and table, and turns them into a
 * driver statement on demand. Column sets and counter changes go into one growing list. Map, list
 * and set changes go either into single-assignment slots or into per-element assignment lists, and
 * a later call replaces what an earlier one put there. Most mutators also pass their values to the
 * QueryAttributes object that getQueryAttributes returns. getQueryStatement builds from all of
 * this state, so every mutator and addCondition call must come before it, and the build fails
 * unless at least one condition has been added.
 */
package com.talrazo.cassandra.query;

import com.datastax.oss.driver.api.core.ConsistencyLevel;
import com.datastax.oss.driver.api.core.cql.SimpleStatement;
import com.datastax.oss.driver.api.core.cql.Statement;
import com.datastax.oss.driver.api.querybuilder.QueryBuilder;
import com.datastax.oss.driver.api.querybuilder.relation.Relation;
import com.datastax.oss.driver.api.querybuilder.term.Term;
import com.datastax.oss.driver.api.querybuilder.update.Assignment;
import com.datastax.oss.driver.api.querybuilder.update.Update;
import com.datastax.oss.driver.api.querybuilder.update.UpdateStart;
import com.datastax.oss.driver.api.querybuilder.update.UpdateWithAssignments;
import com.talrazo.cassandra.util.CassandraConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;



public class UpdateQuery extends CQueryAbstract{

	String keyspaceName;
	String tableName;
	/**
	 * Holds the set-column and counter assignments; it only grows, and these are written before
	 * any collection change when the statement is built.
	 */
	List<Assignment> assignments=new ArrayList<Assignment>();
	/**
	 * Zero, the default, means no USING TTL or USING TIMESTAMP clause, because constructQuery
	 * applies only values above zero.
	 */
	int ttlValue;
	long timestamp;
	private Statement statement;
	private String queryString;

	/**
	 * There is one slot per collection kind, shared by the add and remove methods, so
	 * removeFromSet after addToSet(name, value) discards the pending add.
	 */
	private Assignment addToMap;
	private Assignment addToList;;
	private Assignment addToSet;
	/**
	 * Per-element assignments from the collection-taking methods; each call replaces the whole
	 * list rather than adding to it.
	 */
	private ArrayList<Assignment> addToMapCollection;
	private ArrayList<Assignment> addToListCollection;
	private ArrayList<Assignment> addToSetCollection;
	/**
	 * Copied from the global default when the object is created, so later changes to that default
	 * do not reach an existing query; resetConsistency overrides it.
	 */
	private ConsistencyLevel consistency=CassandraConstants.defaultConsistency;
	/**
	 * Receives each update value, condition, TTL and timestamp passed to this query, alongside the
	 * driver objects built from them.
	 */
	private QueryAttributes whereClauses= new QueryAttributes();

	@Override
	public QueryAttributes getQueryAttributes() {
		return whereClauses;
	}

	public enum CounterConstants{
		INCREMENT,DECREMENT
	}

	public enum ListConstants{
		APPEND,PREPEND
	}

	public enum OperationType{
		ADD,REMOVE
	}

	
	/**
	 * WHERE relations in the order addCondition was called; if this stays empty, constructQuery
	 * throws.
	 */
	private ArrayList<Relation> listOfClauses=new ArrayList<Relation>();




	public UpdateQuery(String keyspaceName, String tableName) {
		this.keyspaceName=keyspaceName;
		this.tableName=tableName;
	}

	/**
	 * Parses value through its string form into a Long, so 5, 5L and "5" all give 5, while "2.5"
	 * throws NumberFormatException; unlike update, nothing is passed to the query attributes.
	 */
	public void updateCounter(String name, Object value, CounterConstants constant) {
		Assignment assign=null;

		Long addValue= Long.valueOf(value.toString());

		if(CounterConstants.INCREMENT.equals(constant)) {

			assign= Assignment.increment(name, QueryBuilder.literal(addValue));

		 }else if(CounterConstants.DECREMENT.equals(constant)) {

			assign= Assignment.decrement(name, QueryBuilder.literal(addValue));

		}

		assignments.add(assign);

	}

	public void update(String name, Object value) {
		Assignment assign= Assignment.setColumn(name, QueryBuilder.literal(value));
		assignments.add(assign);
        whereClauses.setUpdateClauses(name, value);
	}
	
    public void addToSet(String name,Object value){
        addToSet = Assignment.appendSetElement(name,QueryBuilder.literal(value));
        // A TreeSet holds the passed value, so value must be Comparable and non-null or the add
        // throws.
        Set<Object> newObj = new TreeSet<>();
        newObj.add(value);
        whereClauses.setUpdateClauses(name,newObj);
        whereClauses.setOperationType(OperationType.ADD);

    }
    
    public void addToSet(String name,Set<?> value){
        // Builds one append assignment per element; an empty set leaves an empty list, which
        // constructQuery skips.
        ArrayList<Assignment> assignments=new ArrayList<Assignment>();
        
        for (Object listVal : value) {
            assignments.add(Assignment.appendSetElement(name,QueryBuilder.literal(listVal)));
        }
        addToSetCollection = assignments;
        whereClauses.setUpdateClauses(name,value);
        whereClauses.setOperationType(OperationType.ADD);

    }


    public void removeFromSet(String name,Object value){
        // Shares the addToSet slot with the add methods, so whichever single-element set call runs
        // last is the one sent.
        addToSet = Assignment.removeSetElement(name,QueryBuilder.literal(value));
        Set<Object> newObj = new TreeSet<>();
        newObj.add(value);
        whereClauses.setUpdateClauses(name,newObj);
        whereClauses.setOperationType(OperationType.REMOVE);

    }

    public void removeFromSet(String name,Set<?> value){
        ArrayList<Assignment> assignments=new ArrayList<Assignment>();

        for (Object listVal : value) {
            assignments.add(Assignment.removeSetElement(name,QueryBuilder.literal(listVal)));
        }
        addToSetCollection = assignments;
        whereClauses.setUpdateClauses(name,value);
        whereClauses.setOperationType(OperationType.REMOVE);

    }

	/**
	 * listConstants must not be null, because equals is called on it; the attributes receive a
	 * one-element list plus the operation and the order.
	 */
	public void addToList(String name, Object value, ListConstants listConstants) {

		if(listConstants.equals(ListConstants.APPEND)){
			addToList = Assignment.appendListElement(name, QueryBuilder.literal(value));
		}else if(listConstants.equals(ListConstants.PREPEND)){
			addToList = Assignment.prependListElement(name, QueryBuilder.literal(value));
		}
		List<Object> newList = new ArrayList<Object>();
		newList.add(value);
		whereClauses.setUpdateClauses(name,newList);
		whereClauses.setOperationType(OperationType.ADD);
		whereClauses.setOrderType(listConstants);



	}

	
	/**
	 * Each element becomes its own append or prepend assignment, in the order the list yields
	 * them.
	 */
	public void addToList(String name, List<?> value, ListConstants listConstants) {
		
		if(listConstants.equals(ListConstants.APPEND)) {
		ArrayList<Assignment> assignments=new ArrayList<Assignment>();
		for (Object listVal : value) {
            assignments.add(Assignment.appendListElement(name,QueryBuilder.literal(listVal)));
        }
		addToListCollection = assignments;
		
		}else if(listConstants.equals(ListConstants.PREPEND)) {
			ArrayList<Assignment> assignments=new ArrayList<Assignment>();
			for (Object listVal : value) {
	            assignments.add(Assignment.prependListElement(name,QueryBuilder.literal(listVal)));
	        }
			addToListCollection = assignments;
		}
		whereClauses.setUpdateClauses(name,value);
		whereClauses.setOperationType(OperationType.ADD);
		whereClauses.setOrderType(listConstants);


		
	}


	/**
	 * Writes the same addToList slot as addToList, so it replaces any pending single append or
	 * prepend.
	 */
	public void removeFromList(String name, Object value) {

			addToList = Assignment.removeListElement(name, QueryBuilder.literal(value));
			List<Object> newList = new ArrayList<Object>();
			newList.add(value);
			whereClauses.setUpdateClauses(name,newList);
			whereClauses.setOperationType(OperationType.REMOVE);

	}

				/**
				 * Replaces addToListCollection, including any append or prepend list queued
				 * earlier.
				 */
				public void removeFromList(String name, List<?> value) {

				ArrayList<Assignment> assignments=new ArrayList<Assignment>();
				for (Object listVal : value) {
					assignments.add(Assignment.removeListElement(name,QueryBuilder.literal(listVal)));
				}
				addToListCollection = assignments;
				whereClauses.setUpdateClauses(name,value);
				whereClauses.setOperationType(OperationType.REMOVE);
	
		}

	/**
	 * Sets the single entry name[key] = value through the addToMap slot; a later call replaces it,
	 * so only the last key reaches the statement.
	 */
	public void updateMap(String name, Object key, Object value) {

		addToMap = Assignment.setMapValue(name, QueryBuilder.literal(key), QueryBuilder.literal(value));
		Map<Object, Object> incomingMap = new HashMap<>();
		incomingMap.put(key, value);
		whereClauses.setUpdateClauses(name, incomingMap);
	}

	/**
	 * Adds each entry as a separate append of a one-entry map, so entries already stored but
	 * absent from value are kept; the whole list is replaced on each call.
	 */
	public void updateMap(String name, Map<?, ?> value) {

		ArrayList<Assignment> assignments=new ArrayList<Assignment>();

		for(Map.Entry<?,?> entry:value.entrySet()){
		    Term key = QueryBuilder.literal(entry.getKey());
		    Term val = QueryBuilder.literal(entry.getValue());
			assignments.add(Assignment.appendMapEntry(name, key,val));
		}
		addToMapCollection = assignments;
		whereClauses.setUpdateClauses(name,value);

	}


	/**
	 * Unboxes timestamp, so null throws; zero or negative values are kept but left out of the
	 * statement.
	 */
	public void setTimeStamp(Long timestamp) {
		this.timestamp=timestamp;
		this.whereClauses.setQueryTimeStamp(timestamp);
	}

	/**
	 * Same effect as setTtlInSec: the value is taken as seconds, and zero or less means no TTL.
	 */
	public void setTtl(int ttl) {
		this.ttlValue=ttl;
	    this.whereClauses.setQueryTTL(ttl);

	}
	
	public void setTtlInSec(int ttlInSec) {
		this.ttlValue=ttlInSec;
		this.whereClauses.setQueryTTL(ttlInSec);

	}
	
    /**
     * Multiplies the unit's seconds by value, so DAYS and 2 give 86400 * 2 = 172800; the int
     * product must stay in range, which with YEARS means at most 68.
     */
    public void setTtlInSec(CassandraConstants.TTL_UNIT ttlUnit, int value) {
        setTtlInSec(ttlUnit.getIntegerValue() * value);
    }
	

	
	/**
	 * Passes the pair to the query attributes and adds a relation comparing name with value as a
	 * literal.
	 */
	public void addCondition(String name, Object value, SelectQuery.ComparisonConstants relation) {
	    this.whereClauses.set(name, value);
		
		Relation clause = null;
		
		  if(SelectQuery.ComparisonConstants.EQUAL_TO.equals(relation)) { 

			  clause=Relation.column(name).isEqualTo(QueryBuilder.literal(value));

		  }else if(SelectQuery.ComparisonConstants.GREATER_THAN.equals(relation)) {
			  clause=Relation.column(name).isGreaterThan(QueryBuilder.literal(value));
		  }else if(SelectQuery.ComparisonConstants.LESSER_THAN.equals(relation)) {
			  clause=Relation.column(name).isLessThan(QueryBuilder.literal(value));
		  }else if(SelectQuery.ComparisonConstants.LESSER_THAN_OR_EQUAL_TO.equals(relation)) {
			  clause=Relation.column(name).isLessThanOrEqualTo(QueryBuilder.literal(value));
		  }else if(SelectQuery.ComparisonConstants.GREATER_THAN_OR_EQUAL_TO.equals(relation)) {
			  clause=Relation.column(name).isGreaterThanOrEqualTo(QueryBuilder.literal(value));
		  }
		  
		  listOfClauses.add(clause);
	}
	
	
	/**
	 * Builds UPDATE keyspace.table and adds USING TIMESTAMP and USING TTL when they are positive.
	 * Assignments are then added in a fixed order: plain and counter ones first, then map, list
	 * and set, with each single slot before its per-element list.
	 */
	private Statement constructQuery() throws Exception{
			    UpdateStart updateStatement=QueryBuilder.update(keyspaceName,tableName);
				if(timestamp>0) {
					updateStatement=updateStatement.usingTimestamp(timestamp);
				}
				if(ttlValue>0) {
					updateStatement=updateStatement.usingTtl(ttlValue);
				}

			     UpdateWithAssignments assignmentsStatement=null;
				if(assignments != null) {
					// set() receives the list even when it is empty, and the later slots add to
					// the same statement.
					assignmentsStatement=updateStatement.set(assignments);
				}
				if(addToMap != null) {
				    assignmentsStatement = assignmentsStatement.set(addToMap);
                }
				if((addToMapCollection != null) && (!addToMapCollection.isEmpty())){
				    for (Assignment assignment: addToMapCollection) {
				        assignmentsStatement = assignmentsStatement.set(assignment);
                    }
                }
				if(addToList != null) {
				    assignmentsStatement = assignmentsStatement.set(addToList);
                }
				if((addToListCollection != null) && (!addToListCollection.isEmpty())){
				    for (Assignment assignment: addToListCollection) {
				        assignmentsStatement = assignmentsStatement.set(assignment);
                    }
                }
                if(addToSet != null) {
                    assignmentsStatement = assignmentsStatement.set(addToSet);
                }
                if((addToSetCollection != null) && (!addToSetCollection.isEmpty())){
                    for (Assignment assignment: addToSetCollection) {
                        assignmentsStatement = assignmentsStatement.set(assignment);
                    }
                }
				   
				Update whereStatement = null;
				// Without a condition, whereStatement stays null and the check below throws, so no
				// UPDATE is built without a WHERE clause.
				if(!listOfClauses.isEmpty()) {
				    whereStatement= assignmentsStatement.where(listOfClauses);
				}
				
				if(assignmentsStatement == null || whereStatement == null) {
                    throw new QueryException("NO VALUES SET FOR UPDATION IN UPDATE QUERY");
                }
				// Applies the consistency level to the built statement and keeps its CQL text in
				// queryString.
				SimpleStatement simpleStatement = whereStatement.build().setConsistencyLevel(consistency);
				this.queryString=simpleStatement.getQuery();
				return simpleStatement;


	}
	
	@Override
	void resetConsistency(Consistency consistency) {
		this.consistency=consistency.getConsistency();

	}

	@Override
	public Statement getQueryStatement()throws Exception{
		this.statement=constructQuery();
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
