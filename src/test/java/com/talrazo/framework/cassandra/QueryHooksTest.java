/*
 * Checks the hooks that properties name around QueryWrapper.execute: the pre-query check, the
 * post-query record and the metrics handler. It also covers a per-call validator and the
 * allow.filtering switch. Setup creates hooks_ks and opens sessions from the properties file path.
 * The hook classes append to the static POST and METRICS lists, which are cleared before each
 * test. So list indexes count the executions within the current test.
 */
package com.talrazo.framework.cassandra;

import static com.talrazo.framework.cassandra.LocalNode.DC;
import static com.talrazo.framework.cassandra.LocalNode.cql;
import static com.talrazo.framework.cassandra.LocalNode.properties;
import static com.talrazo.framework.cassandra.LocalNode.replication;
import static com.talrazo.framework.cassandra.LocalNode.schema;
import static com.talrazo.framework.cassandra.LocalNode.table;
import static com.talrazo.framework.cassandra.LocalNode.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.datastax.oss.driver.api.core.servererrors.InvalidQueryException;
import com.talrazo.cassandra.query.CQuery;
import com.talrazo.cassandra.query.InsertQuery;
import com.talrazo.cassandra.query.SelectQuery;
import com.talrazo.cassandra.util.CassandraAccessControl;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The hooks named in the properties, and a validator, around QueryWrapper.execute.
 */
class QueryHooksTest {
    /**
     * Each entry holds the query and its result, in the order the queries ran.
     */
    static final List<Object[]> POST = new ArrayList<>();
    static final List<ExecutionDetails> METRICS = new ArrayList<>();
    static QueryWrapper wrapper;

    public static class RefuseBlocked implements PreQueryExecution {
        public void process(CQuery query) throws PreQueryExecutionException {
            // getValue("name") reads the value the insert set for column name; throwing here stops
            // the query before it reaches the node.
            if ("blocked".equals(query.getQueryAttributes().getValue("name"))) {
                throw new PreQueryExecutionException("blocked by the pre-query hook");
            }
        }
    }

    public static class RecordResults implements PostQueryExecution {
        /**
         * result is null when the query failed, as the invalid insert shows.
         */
        public void process(CQuery query, CassandraResultSet result) {
            POST.add(new Object[] {query, result});
        }
    }

    public static class RecordMetrics implements CassandraMetricsHandler {
        public void start() {
        }

        public void complete(ExecutionDetails details) {
            METRICS.add(details);
        }
    }

    @BeforeAll
    static void schemaAndSessions() throws Exception {
        CassandraAccessControl.enableCassandraAccess();
        Properties properties = properties("hooks_ks");
        properties.setProperty("cassandra.PreQueryExecutionClassname", RefuseBlocked.class.getName());
        properties.setProperty("cassandra.PostQueryExecutionClassname", RecordResults.class.getName());
        properties.setProperty("cassandra.CustomCassandraMetricsClassname", RecordMetrics.class.getName());
        // Turns off allow filtering, which filteringCanBeSwitchedOff relies on.
        properties.setProperty("cassandra.allow.filtering", "false");
        String xml = write(schema("<database name=\"hooks_ks\">" + replication("hooks_ks") + table("t", "", "name") + "</database>"));
        String propertiesPath = write(properties);
        AccessWrapper.initiateCassandraSchema(xml, propertiesPath, null, DC);
        // The path form reads cassandra.allow.filtering; the Properties form does not.
        AccessWrapper.initialiseCassandraCluster(propertiesPath, List.of("hooks_ks"), DC);
        wrapper = new QueryWrapper("hooks_ks");
    }

    @BeforeEach
    void clear() {
        POST.clear();
        METRICS.clear();
    }

    static InsertQuery insert(long id, String name) {
        InsertQuery insert = new InsertQuery("hooks_ks", "t");
        insert.setNames("id", "name");
        insert.setValues(id, name);
        return insert;
    }

    @Test
    void refusingValidatorRunsNothing() throws Exception {
        // A validator returning false makes execute return null without running the query, so no
        // row appears and no metrics are recorded.
        assertNull(wrapper.execute(insert(1, "refused"), query -> false));
        assertTrue(cql("SELECT id FROM hooks_ks.t WHERE id=1").isEmpty());
        assertTrue(METRICS.isEmpty());
    }

    @Test
    void hooksSeeQueriesResultsAndFailures() throws Exception {
        wrapper.execute(insert(2, "kept"));
        SelectQuery select = new SelectQuery("hooks_ks", "t");
        select.addCondition("id", 2L, SelectQuery.ComparisonConstants.EQUAL_TO);
        CassandraResultSet result = wrapper.execute(select);

        // Index 1 is this test's second execution, the select; index 0 is the insert before it.
        assertSame(select, POST.get(1)[0]);
        assertSame(result, POST.get(1)[1]);
        ExecutionDetails details = METRICS.get(1);
        assertEquals(select.getQueryString(), details.getQuery());
        // One row with id 2 was read back.
        assertEquals(1, details.getRowsIterated());
        assertTrue(details.getQueryEndTime() >= details.getQueryStartTime());
        assertNull(details.getQueryException());

        // The pre-query exception propagates to the caller, and no row with id 3 is written.
        assertThrows(PreQueryExecutionException.class, () -> wrapper.execute(insert(3, "blocked")));
        assertTrue(cql("SELECT id FROM hooks_ks.t WHERE id=3").isEmpty());

        InsertQuery invalid = new InsertQuery("hooks_ks", "t");
        // no_such_column is not in the table, so the node refuses the insert.
        invalid.setNames("id", "no_such_column");
        invalid.setValues(4L, "x");
        InvalidQueryException failure = assertThrows(InvalidQueryException.class, () -> wrapper.execute(invalid));
        // Index 3 assumes the blocked insert left one entry in each list, making this failed
        // insert the fourth; its result is null and its metrics carry the same exception object
        // execute threw.
        assertNull(POST.get(3)[1]);
        assertSame(failure, METRICS.get(3).getQueryException());
    }

    @Test
    void filteringCanBeSwitchedOff() {
        SelectQuery select = new SelectQuery("hooks_ks", "t");
        // The filtering switch from the properties is enforced when allowFiltering is called,
        // before any query runs.
        Exception refused = assertThrows(Exception.class, select::allowFiltering);
        assertEquals("Allowfiltering has been Disabled.", refused.getMessage());
    }
}
