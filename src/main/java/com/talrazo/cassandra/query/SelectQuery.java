/*
 * Collects the parts of a CQL SELECT through setter calls: columns, distinct and function columns,
 * conditions, IN lists, ordering, limit, filtering and paging. Each getQueryStatement call turns
 * them into a driver Statement with QueryBuilder. Conditions are kept twice, as builder Relations
 * that form the WHERE clause and as name-to-value entries in whereClauses that getQueryAttributes
 * exposes. The row limit starts from the global constant, is replaced by a positive per-table
 * limit from the schema holder, and setLimit overrides both. Paging state, page size and
 * consistency are applied to the built statement, not to the query text.
 */
package com.talrazo.cassandra.query;

import com.datastax.oss.driver.api.core.ConsistencyLevel;
import com.datastax.oss.driver.api.core.cql.PagingState;
import com.datastax.oss.driver.api.core.cql.SimpleStatement;
import com.datastax.oss.driver.api.core.cql.Statement;
import com.datastax.oss.driver.api.core.metadata.schema.ClusteringOrder;
import com.datastax.oss.driver.api.querybuilder.Literal;
import com.datastax.oss.driver.api.querybuilder.QueryBuilder;
import com.datastax.oss.driver.api.querybuilder.relation.Relation;
import com.datastax.oss.driver.api.querybuilder.select.Select;
import com.datastax.oss.driver.api.querybuilder.select.SelectFrom;
import com.talrazo.cassandra.util.CassandraConstants;
import com.talrazo.cassandra.util.LoggerUtil;
import com.talrazo.framework.cassandra.CassandraSchema;
import com.talrazo.framework.cassandra.CassandraSchemaHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

public class SelectQuery extends CQueryAbstract {

    /**
     * A LinkedHashMap keeps ORDER BY columns in insertion order; adding a column again replaces
     * its direction but keeps its position.
     */
    private Map<String, ClusteringOrder> orderByConstraint = new LinkedHashMap<>();
    private Statement statement;
    private String queryString;
    private String keySpaceName, tableName;
    private boolean allowFiltering = false;
    /**
     * Zero or less leaves the driver's page size untouched.
     */
    private int maximumFetchSize = 0;

    private String pagingState;
    /**
     * True when setMaximumFetchSize asked for pagination or when a paging state is set; whichever
     * call comes later wins.
     */
    private boolean paginatedQuery;
    private Set<String> inQueryCols;
    private boolean isInConditionUsed;

    public void setMaximumFetchSize(int maximumFetchSize) {
        setMaximumFetchSize(maximumFetchSize, false);
    }

    public void setMaximumFetchSize(int maximumFetchSize, boolean paginateResult) {
        this.maximumFetchSize = maximumFetchSize;
        paginatedQuery = paginateResult;
    }

    public void allowFiltering() throws Exception {
        // Filtering is refused with an exception whenever the global switch is off.
        if (!CassandraConstants.allowFiltering)
            throw new Exception("Allowfiltering has been Disabled.");
        this.allowFiltering = true;
    }

    private ConsistencyLevel consistency = CassandraConstants.defaultReadConsistency;
    /**
     * Zero or negative leaves LIMIT out of the built query.
     */
    private int maxSelectLimit = CassandraConstants.maxSelectLimit;

    public void setLimit(int limit) {
        this.maxSelectLimit = limit;
    }

    public int getMaxSelectLimit() {
        return maxSelectLimit;
    }

    private ArrayList<String> distinctColumns = new ArrayList<>();

    // Distinct Cols

    public void setDistinctColumns(ArrayList<String> distinctColumns) {
        this.distinctColumns = distinctColumns;
    }

    private ArrayList<Relation> listOfClauses = new ArrayList<>();
    private ArrayList<String> listOfColumns = new ArrayList<>();
    private QueryAttributes whereClauses = new QueryAttributes();
    /**
     * Holds one set per function type, so a column named twice is selected once; the iteration
     * order over types and over columns is not fixed.
     */
    private HashMap<FunctionTypes, Set<String>> listOfFunctionColumns = new HashMap<>();

    public static enum FunctionTypes {WRITETIME, TTL}

    @Override
    public QueryAttributes getQueryAttributes() {
        return whereClauses;
    }

    public static enum ComparisonConstants {
        GREATER_THAN, LESSER_THAN, EQUAL_TO, LESSER_THAN_OR_EQUAL_TO,
        GREATER_THAN_OR_EQUAL_TO
    }

    public static enum OrderByConstraints {ASC, DESC}

    public SelectQuery(String keyspaceName, String tableName) {
        this.keySpaceName = keyspaceName;
        this.tableName = tableName;
        this.inQueryCols = new HashSet<String>();
        this.isInConditionUsed = false;
        try {
            // A positive schema limit replaces the constant; if the lookup fails, the failure is
            // logged and the constant stays.
            CassandraSchema schemaObject = CassandraSchemaHolder.getSchemaObject(keySpaceName, tableName);
            if (schemaObject.getMaxSelectLimit() > 0)
                this.maxSelectLimit = schemaObject.getMaxSelectLimit();
        } catch (Exception e) {
            LoggerUtil.cassandraLogger.log(Level.SEVERE, "Exception in  setting maxSelectLimit from CassandraSchema", e);
        }
    }

    public void addCondition(final String name, final Object value, final ComparisonConstants relation) {
        // The value is recorded under the column name whatever the operator, so getQueryAttributes
        // reports it for every kind of comparison.
        this.whereClauses.set(name, value);
        Relation clause = null;
        // Values go in as literals, so they are written into the query text rather than bound.
        if (ComparisonConstants.EQUAL_TO.equals(relation))
            clause = Relation.column(name).isEqualTo(QueryBuilder.literal(value));
        else if (ComparisonConstants.GREATER_THAN.equals(relation))
            clause = Relation.column(name).isGreaterThan(QueryBuilder.literal(value));
        else if (ComparisonConstants.LESSER_THAN.equals(relation))
            clause = Relation.column(name).isLessThan(QueryBuilder.literal(value));
        else if (ComparisonConstants.LESSER_THAN_OR_EQUAL_TO.equals(relation))
            clause = Relation.column(name).isLessThanOrEqualTo(QueryBuilder.literal(value));
        else if (ComparisonConstants.GREATER_THAN_OR_EQUAL_TO.equals(relation))
            clause = Relation.column(name).isGreaterThanOrEqualTo(QueryBuilder.literal(value));
        this.listOfClauses.add(clause);
    }

    public void addSelectColumn(String columnName) {
        this.listOfColumns.add(columnName);
    }

    public void addSelectColumns(List<String> columnNames) {
        this.listOfColumns.addAll(columnNames);
    }

    public void addOrderBy(String columnName, OrderByConstraints orderBy) {
        if (orderBy == OrderByConstraints.ASC)
            this.orderByConstraint.put(columnName, ClusteringOrder.ASC);
        else
            this.orderByConstraint.put(columnName, ClusteringOrder.DESC);
    }

    public void addInClause(final String name, final Object... values) {
        final Literal[] lit = new Literal[values.length];
        if (values.length > 0) {
            // inQueryCols and isInConditionUsed record only non-empty IN lists.
            this.inQueryCols.add(name);
            this.isInConditionUsed = true;
        }
        int i;
        String inCaluseString = "";
        // The loop stops one short so the last value is appended without a trailing comma: values
        // 1, 2, 3 give "1,2,3". No values give an empty IN list.
        for (i = 0; i < values.length - 1; i++) {
            inCaluseString += values[i].toString() + ",";
            lit[i] = QueryBuilder.literal(values[i]);
        }
        if (values.length > 0) {
            inCaluseString += values[i].toString();
            lit[i] = QueryBuilder.literal(values[i]);
        }
        // whereClauses receives the values joined with commas as one string, not as a list.
        this.whereClauses.set(name, inCaluseString);
        // The builder writes an empty list without parentheses, so it is given as IN (), which
        // matches no row.
        this.listOfClauses.add(values.length > 0 ? Relation.column(name).in(lit) : Relation.column(name).build(" IN ", QueryBuilder.raw("()")));
    }

    public void addFunctionColumns(final FunctionTypes functionType, final String... columnNames) {
        this.addFunctionColumns(functionType, Arrays.asList(columnNames));
    }

    public void addFunctionColumns(final FunctionTypes functionType, final List<String> columnNames) {
        if (!this.listOfFunctionColumns.containsKey(functionType))
            this.listOfFunctionColumns.put(functionType, new HashSet<String>());
        this.listOfFunctionColumns.get(functionType).addAll(columnNames);
    }

    private Select selectFunctionType(Select select) {
        for (final FunctionTypes functionType : this.listOfFunctionColumns.keySet()) {
            switch (functionType) {
                case TTL:
                    for (final String colum : this.listOfFunctionColumns.get(functionType)) {
                        select = select.ttl(colum);
                    }
                    break;
                case WRITETIME:
                    for (final String colum : this.listOfFunctionColumns.get(functionType)) {
                        select = select.writeTime(colum);
                    }
                    break;
            }
        }
        return select;
    }

    private Statement constructQuery() {
        SelectFrom selectFrom = QueryBuilder.selectFrom(this.keySpaceName, this.tableName);
        Select selectionStatement = selectFrom.all();
        // Any distinct columns switch the query to SELECT DISTINCT of those columns in place of
        // all columns.
        if (this.distinctColumns != null && this.distinctColumns.size() > 0) selectionStatement = selectFrom.distinct().columns(distinctColumns);
        selectionStatement = selectFunctionType(selectionStatement);
        if (this.listOfColumns != null && listOfColumns.size()>0) {
            // removeAll changes the stored list, so a column listed both as distinct and plain is
            // dropped from listOfColumns for good and appears once.
            listOfColumns.removeAll(distinctColumns);
            selectionStatement = selectionStatement.columns(listOfColumns);
        }
        if (allowFiltering)
            selectionStatement = selectionStatement.allowFiltering();
        if (maxSelectLimit > 0)
            selectionStatement = selectionStatement.limit(maxSelectLimit);

        // With several ORDER BY columns, they follow the order addOrderBy was called in.
        if (this.orderByConstraint != null && this.orderByConstraint.size() > 0)
            selectionStatement = selectionStatement.orderBy(this.orderByConstraint);
        if (this.listOfClauses != null && !this.listOfClauses.isEmpty())
            selectionStatement = selectionStatement.where(listOfClauses);
        SimpleStatement statement = selectionStatement.build();
        if (this.pagingState != null)
            statement = statement.setPagingState(PagingState.fromString(this.pagingState));
        if (this.maximumFetchSize > 0) 
        	statement = statement.setPageSize(maximumFetchSize);
        statement = statement.setConsistencyLevel(this.consistency);
        // The built text is cached in queryString.
        this.queryString = statement.getQuery();
        return statement;
    }

    @Override
    void resetConsistency(Consistency consistency) {
        this.consistency = consistency.getConsistency();
    }

    @Override
    public Statement getQueryStatement() {
        // Rebuilt on every call, so changes made after an earlier call show up in the next
        // statement.
        statement = constructQuery();
        return statement;
    }

    @Override
    public String getKeyspaceName() {
        return keySpaceName;
    }

    @Override
    public String getTableName() {
        return tableName;
    }

    public String getPagingState() {
        return pagingState;
    }

    public void setPagingState(String pagingState) {
        this.pagingState = pagingState;
        // Setting null turns pagination off even if setMaximumFetchSize had turned it on.
        this.paginatedQuery = pagingState != null;
    }

    public boolean isPaginated() {
        return this.paginatedQuery;
    }

    public Set<String> getInQueryColumns() {
        return this.inQueryCols;
    }

    public boolean isInConditionUsed() {
        return this.isInConditionUsed;
    }
}
