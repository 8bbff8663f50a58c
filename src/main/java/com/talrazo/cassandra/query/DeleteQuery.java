package com.talrazo.cassandra.query;

import com.datastax.oss.driver.api.core.ConsistencyLevel;
import com.datastax.oss.driver.api.core.cql.SimpleStatement;
import com.datastax.oss.driver.api.core.cql.Statement;
import com.datastax.oss.driver.api.querybuilder.QueryBuilder;
import com.datastax.oss.driver.api.querybuilder.delete.Delete;
import com.datastax.oss.driver.api.querybuilder.relation.Relation;
import com.datastax.oss.driver.api.querybuilder.term.Term;
import com.talrazo.cassandra.util.CassandraConstants;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * This constructs the queries to be deleted from Cassandra.
 */
public class DeleteQuery extends CQueryAbstract {

    String keyspaceName;
    String tableName;

    private ConsistencyLevel consistency = CassandraConstants.defaultConsistency;
    private ArrayList<Relation> listOfClauses = new ArrayList<>();

    private Statement statement;

    private String queryString;

    private QueryAttributes whereClauses = new QueryAttributes();

    /**
     * Will fetch the Attributes to be fetched for the query.
     * @return
     */
    @Override
    public QueryAttributes getQueryAttributes() {
        return whereClauses;
    }

    /**
     * Zero means no explicit timestamp; constructQuery applies only values above zero.
     */
    long timestamp;

    /**
     * A null argument throws NullPointerException when unboxed into the primitive field.
     */
    public void setTimeStamp(Long timeStamp) {
        this.timestamp = timeStamp;
    }

    public DeleteQuery(String keyspaceName, String tableName) {
        this.keyspaceName = keyspaceName;
        this.tableName = tableName;
    }

    private List<Object> keysToBeRemoved = new ArrayList<>();
    private String removalColumnName = null;

    public DeleteQuery(String keyspaceName, String tableName, String removalColumnName, List<Object> keysToBeRemoved) {
        this.keyspaceName = keyspaceName;
        this.tableName = tableName;
        this.removalColumnName = removalColumnName;
        this.keysToBeRemoved = keysToBeRemoved;
    }

    /**
     * To add an IN clause to the delete query.
     *
     * @param columnName - column name on which the where clause to be added
     * @param values     - values of the column for the where clause
     */
    public void addInClause(String columnName, Object... values) {
        // The raw varargs are recorded before flattening, so whereClauses holds them as given.
        whereClauses.setIn(columnName , values);

        // For example, addInClause("id", 1, List.of(2, 3), new int[]{4}) yields id IN (1,2,3,4).
        // Only one level is flattened.
        List<Term> terms = new ArrayList<>();

        // Collections and arrays are flattened into individual terms
        for (Object val : values) {
            if (val == null) {
                // A null value becomes one null literal rather than being skipped.
                terms.add(QueryBuilder.literal(null));
            } else if (val instanceof Collection) {
                Collection<?> collection = (Collection<?>) val;
                for (Object item : collection) {
                    terms.add(QueryBuilder.literal(item));
                }
            } else if (val.getClass().isArray()) {
                // Reflective access also covers primitive arrays, boxing each element.
                int len = Array.getLength(val);
                for (int i = 0; i < len; i++) {
                    Object item = Array.get(val, i);
                    terms.add(QueryBuilder.literal(item));
                }
            } else {
                terms.add(QueryBuilder.literal(val));
            }
        }

        // Each call appends a new relation, so two calls for one column give two IN relations.
        listOfClauses.add(Relation.column(columnName).in(terms));
    }

    /**
     * To add the where clause to the delete query.
     *
     * @param name     - column name on which the where clause to be added
     * @param value    - value of the column for the where clause
     * @param relation - comparison relation for the clause
     */
    public void addCondition(String name, Object value, SelectQuery.ComparisonConstants relation) {
        // The value is recorded under the column name whatever the relation, not only for
        // equality.
        whereClauses.set(name , value);
        Relation clause = null;
        if (SelectQuery.ComparisonConstants.EQUAL_TO.equals(relation)) {
            clause = Relation.column(name).isEqualTo(QueryBuilder.literal(value));
        } else if (SelectQuery.ComparisonConstants.GREATER_THAN.equals(relation)) {
            clause = Relation.column(name).isGreaterThan(QueryBuilder.literal(value));
        } else if (SelectQuery.ComparisonConstants.LESSER_THAN.equals(relation)) {
            clause = Relation.column(name).isLessThan(QueryBuilder.literal(value));
        } else if (SelectQuery.ComparisonConstants.LESSER_THAN_OR_EQUAL_TO.equals(relation)) {
            clause = Relation.column(name).isLessThanOrEqualTo(QueryBuilder.literal(value));
        } else if (SelectQuery.ComparisonConstants.GREATER_THAN_OR_EQUAL_TO.equals(relation)) {
            clause = Relation.column(name).isGreaterThanOrEqualTo(QueryBuilder.literal(value));
        }
        listOfClauses.add(clause);
    }

    /*
    To add the statement with the 'where' clauses to the query.
    */
    private Statement constructQuery() {

        Delete deleteStatement = (Delete) QueryBuilder.deleteFrom(keyspaceName, tableName);

        // With no clauses, no WHERE part is added. CQL requires WHERE for DELETE, so the server
        // rejects such a statement.
        if (!listOfClauses.isEmpty()) {
            deleteStatement = deleteStatement.where(listOfClauses);
        }

        // Literals are rendered into the CQL text, so the statement carries no bound values.
        SimpleStatement sm = deleteStatement.build().setConsistencyLevel(consistency);

        // A zero or negative timestamp is left off, leaving the write time to the driver or
        // server.
        if (timestamp > 0) {
            sm = sm.setQueryTimestamp(timestamp);
        }

        queryString = sm.getQuery();

        return sm;
    }


    /**
     * setting the consistency for the query
     *
     * @param consistency to be used
     */
    @Override
    void resetConsistency(Consistency consistency) {
        this.consistency = consistency.getConsistency();
    }

    @Override
    public Statement getQueryStatement() {
        // Rebuilt on every call, so clauses, timestamp and consistency set after an earlier call
        // are picked up.
        statement = constructQuery();
        return statement;
    }

    @Override
    public String getKeyspaceName() {
        return keyspaceName;
    }

    @Override
    public String getTableName() {
        return tableName;
    }

    public List<Object> getKeysToBeRemoved() {
        return keysToBeRemoved;
    }

    public void setKeysToBeRemoved(List<Object> keysToBeRemoved) {
        this.keysToBeRemoved = keysToBeRemoved;
    }

    public String getRemovalColumnName() {
        return removalColumnName;
    }

    public void setRemovalColumnName(String removalColumnName) {
        this.removalColumnName = removalColumnName;
    }
}
