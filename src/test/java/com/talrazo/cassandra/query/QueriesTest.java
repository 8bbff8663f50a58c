/*
 * Checks the insert, select, update, delete, batch and prepared query classes end to end on a
 * local node. A single setup builds keyspace query_ks with four tables from generated schema XML,
 * initiates the schema and sessions, truncates every table and creates the one QueryWrapper all
 * tests share. Tests write through the wrapper and check the results either through it or with
 * direct CQL. Each test uses partition ids no other test touches, so results do not depend on test
 * order.
 */
package com.talrazo.cassandra.query;

import static com.talrazo.framework.cassandra.LocalNode.DC;
import static com.talrazo.framework.cassandra.LocalNode.cql;
import static com.talrazo.framework.cassandra.LocalNode.properties;
import static com.talrazo.framework.cassandra.LocalNode.replication;
import static com.talrazo.framework.cassandra.LocalNode.schema;
import static com.talrazo.framework.cassandra.LocalNode.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.datastax.oss.driver.api.core.cql.Row;
import com.talrazo.cassandra.util.CassandraAccessControl;
import com.talrazo.cassandra.util.CassandraConstants;
import com.talrazo.framework.cassandra.AccessWrapper;
import com.talrazo.framework.cassandra.CassandraResultSet;
import com.talrazo.framework.cassandra.QueryWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The query classes run through QueryWrapper against the local node.
 */
class QueriesTest {
    static final String KS = "query_ks";
    static QueryWrapper wrapper;

    /**
     * Escapes < and > so that collection types survive as XML text; map<text,text> becomes
     * map&lt;text,text&gt;.
     */
    static String column(String name, String type) {
        return "<column name=\"" + name + "\"><data-type>" + type.replace("<", "&lt;").replace(">", "&gt;") + "</data-type></column>";
    }

    /**
     * A null columnKey drops the column-keys element, giving a partition-key-only table such as
     * hits. Timeline has two clustering columns, so it spells out its key inline instead.
     */
    static String keys(String rowKey, String columnKey) {
        return "<primary-key><row-keys><row-key1>" + rowKey + "</row-key1></row-keys>"
                + (columnKey == null ? "" : "<column-keys><column-key1>" + columnKey + "</column-key1></column-keys>") + "</primary-key>";
    }

    @BeforeAll
    static void schemaAndSessions() throws Exception {
        CassandraAccessControl.enableCassandraAccess();
        // These are the id, seq and name columns shared by items and capped.
        String rows = column("id", "bigint") + column("seq", "int") + column("name", "text");
        // Capped sets maxSelectLimit=2 on the table itself, and the paging test expects that to
        // win over the keyspace-wide 4 set below.
        String xml = schema("<database name=\"" + KS + "\">" + replication(KS)
                + "<table name=\"items\"><columns>" + rows + column("score", "int") + column("tags", "set<text>")
                + column("notes", "list<text>") + column("attrs", "map<text,text>") + keys("id", "seq") + "</columns></table>"
                + "<table name=\"hits\"><columns>" + column("id", "bigint") + column("hits", "counter") + keys("id", null) + "</columns></table>"
                + "<table name=\"capped\" maxSelectLimit=\"2\"><columns>" + rows + keys("id", "seq") + "</columns></table>"
                + "<table name=\"timeline\"><columns>" + column("id", "bigint") + column("day", "int") + column("hour", "int")
                + "<primary-key><row-keys><row-key1>id</row-key1></row-keys><column-keys><column-key1>day</column-key1>"
                + "<column-key2>hour</column-key2></column-keys></primary-key></columns></table>"
                + "</database>");
        Properties properties = properties(KS);
        // Caps selects that set no limit at 4 rows; several assertions below depend on this.
        properties.setProperty("cassandra.queryOptions.maxSelectLimit", "4");
        // Allows two statements per batch, which the batch test relies on.
        properties.setProperty("cassandra.query.per.batch", "2");
        // Schema initiation comes before the cluster sessions, as in the example.
        AccessWrapper.initiateCassandraSchema(write(xml), write(properties), null, DC);
        AccessWrapper.initialiseCassandraCluster(properties, List.of(KS), DC);
        // Truncation makes each run start empty; without it the counter in hits would keep its old
        // total and the exact counts asserted below would grow.
        for (String table : List.of("items", "hits", "capped", "timeline")) {
            cql("TRUNCATE " + KS + "." + table);
        }
        // Built only after the cluster is initialised, and shared by every test.
        wrapper = new QueryWrapper(KS);
    }

    /**
     * Names and values are set in the same order; id is a long for the bigint column and seq is an
     * int.
     */
    static InsertQuery insert(String table, long id, int seq, String name) {
        InsertQuery insert = new InsertQuery(KS, table);
        insert.setNames("id", "seq", "name");
        insert.setValues(id, seq, name);
        return insert;
    }

    /**
     * Returns the rows getData gives; the paging test expects every page here unless a single page
     * is asked for.
     */
    static List<Row> select(SelectQuery select) throws Exception {
        return wrapper.execute(select).getData();
    }

    static SelectQuery partition(String table, long id) {
        SelectQuery select = new SelectQuery(KS, table);
        select.addCondition("id", id, SelectQuery.ComparisonConstants.EQUAL_TO);
        return select;
    }

    /**
     * Keeps the rows' order, so comparing against lists also checks clustering order.
     */
    static List<Integer> seqs(List<Row> rows) {
        return rows.stream().map(row -> row.getInt("seq")).collect(Collectors.toList());
    }

    /**
     * Inserts seq 1 to count with names n1 to n<count>; a count of 0 inserts nothing.
     */
    static void fill(long id, int count) throws Exception {
        for (int seq = 1; seq <= count; seq++) {
            wrapper.execute(insert("items", id, seq, "n" + seq));
        }
    }

    @Test
    void insertWithTtlTimestampAndIfNotExists() throws Exception {
        // Four writes go to partition 1: a plain row, a 2-minute TTL, a fixed write timestamp, and
        // a conditional rewrite of seq 1.
        wrapper.execute(insert("items", 1, 1, "plain"));
        InsertQuery withTtl = insert("items", 1, 2, "ttl");
        withTtl.setTtlInSec(CassandraConstants.TTL_UNIT.MINUTES, 2);
        wrapper.execute(withTtl);
        InsertQuery stamped = insert("items", 1, 3, "stamped");
        stamped.setTimeStamp(1_000_000L);
        wrapper.execute(stamped);
        InsertQuery again = insert("items", 1, 1, "second");
        // The row with seq 1 already exists, so this insert does not apply and name stays plain.
        again.insertIfNotExist(true);
        again.setConsistency(Consistency.ONE);
        wrapper.execute(again);

        assertEquals("plain", cql("SELECT name FROM query_ks.items WHERE id=1 AND seq=1").get(0).getString("name"));
        int ttl = cql("SELECT TTL(name) AS t FROM query_ks.items WHERE id=1 AND seq=2").get(0).getInt("t");
        // A TTL of 2 minutes is 120 seconds; the lower bound of 100 allows up to 20 seconds
        // between the write and the read.
        assertTrue(ttl > 100 && ttl <= 120, "ttl " + ttl);
        assertEquals(1_000_000L, cql("SELECT WRITETIME(name) AS w FROM query_ks.items WHERE id=1 AND seq=3").get(0).getLong("w"));
    }

    @Test
    void selectConditionsInColumnsOrderAndFunctions() throws Exception {
        fill(2, 4);
        wrapper.execute(insert("items", 3, 1, "filter-me"));
        // Each case holds an operator, a bound and the expected seqs for partition 2, which holds
        // seqs 1 to 4. GREATER_THAN 2 keeps 3 and 4, and LESSER_THAN_OR_EQUAL_TO 3 keeps 1, 2 and
        // 3.
        Object[][] cases = {{SelectQuery.ComparisonConstants.GREATER_THAN, 2, List.of(3, 4)},
                {SelectQuery.ComparisonConstants.LESSER_THAN, 3, List.of(1, 2)},
                {SelectQuery.ComparisonConstants.GREATER_THAN_OR_EQUAL_TO, 2, List.of(2, 3, 4)},
                {SelectQuery.ComparisonConstants.LESSER_THAN_OR_EQUAL_TO, 3, List.of(1, 2, 3)},
                {SelectQuery.ComparisonConstants.EQUAL_TO, 2, List.of(2)}};
        for (Object[] c : cases) {
            SelectQuery select = partition("items", 2);
            select.addCondition("seq", c[1], (SelectQuery.ComparisonConstants) c[0]);
            assertEquals(c[2], seqs(select(select)), c[0].toString());
        }

        SelectQuery in = new SelectQuery(KS, "items");
        in.addInClause("id", 2L, 3L);
        // Partition 2 has four rows and partition 3 has one, five in all; without this limit the
        // default of 4 would cut one off.
        in.setLimit(10);
        assertEquals(5, select(in).size());
        SelectQuery noneIn = new SelectQuery(KS, "items");
        // An IN clause with no values is expected to run and match nothing.
        noneIn.addInClause("id");
        assertEquals(0, select(noneIn).size());

        SelectQuery chosen = partition("items", 2);
        chosen.addSelectColumn("seq");
        chosen.addOrderBy("seq", SelectQuery.OrderByConstraints.DESC);
        // Only seq is selected, plus the function column, so each row has two columns and the
        // writetime is read under the name writetime(name).
        chosen.addFunctionColumns(SelectQuery.FunctionTypes.WRITETIME, "name");
        List<Row> rows = select(chosen);
        assertEquals(List.of(4, 3, 2, 1), seqs(rows));
        assertEquals(2, rows.get(0).getColumnDefinitions().size());
        assertTrue(rows.get(0).getLong("writetime(name)") > 0);
        for (int day = 1; day <= 2; day++) {
            for (int hour = 1; hour <= 2; hour++) {
                InsertQuery visit = new InsertQuery(KS, "timeline");
                visit.setNames("id", "day", "hour");
                visit.setValues(2L, day, hour);
                wrapper.execute(visit);
            }
        }
        // Timeline's clustering columns are day then hour, so ordering both descending gives 2/2,
        // 2/1, 1/2, 1/1 for the four visits.
        SelectQuery latest = partition("timeline", 2);
        latest.addOrderBy("day", SelectQuery.OrderByConstraints.DESC);
        latest.addOrderBy("hour", SelectQuery.OrderByConstraints.DESC);
        assertEquals(List.of("2/2", "2/1", "1/2", "1/1"),
                select(latest).stream().map(row -> row.getInt("day") + "/" + row.getInt("hour")).collect(Collectors.toList()));

        SelectQuery filtered = new SelectQuery(KS, "items");
        filtered.addCondition("name", "filter-me", SelectQuery.ComparisonConstants.EQUAL_TO);
        // Name is not a key column, so CQL needs ALLOW FILTERING. The scan covers the whole table,
        // and only partition 3 holds filter-me.
        filtered.allowFiltering();
        assertEquals(List.of(3L), select(filtered).stream().map(row -> row.getLong("id")).collect(Collectors.toList()));

        SelectQuery distinct = new SelectQuery(KS, "items");
        // DISTINCT on the partition key returns one row per partition, here 2 and 3.
        distinct.setDistinctColumns(new ArrayList<>(List.of("id")));
        distinct.addInClause("id", 2L, 3L);
        assertEquals(Set.of(2L, 3L), select(distinct).stream().map(row -> row.getLong("id")).collect(Collectors.toSet()));
    }

    @Test
    void selectLimitsAndPaging() throws Exception {
        fill(4, 6);
        // Six rows exist, but the keyspace default of 4 caps a select with no limit.
        assertEquals(4, select(partition("items", 4)).size());
        SelectQuery explicit = partition("items", 4);
        // An explicit limit replaces the default, so 5 of the 6 rows come back.
        explicit.setLimit(5);
        assertEquals(5, select(explicit).size());
        for (int seq = 1; seq <= 3; seq++) {
            wrapper.execute(insert("capped", 4, seq, "c"));
        }
        // Capped holds three rows, but its own maxSelectLimit of 2 applies.
        assertEquals(2, select(partition("capped", 4)).size());

        SelectQuery first = partition("items", 4);
        // With true, the test expects just one page: seqs 1 and 2 plus a paging state. The next
        // query passes that state back to get seqs 3 and 4.
        first.setMaximumFetchSize(2, true);
        CassandraResultSet page = wrapper.execute(first);
        assertEquals(List.of(1, 2), seqs(page.getData()));
        assertNotNull(page.getPagingState());
        SelectQuery next = partition("items", 4);
        next.setMaximumFetchSize(2, true);
        next.setPagingState(page.getPagingState());
        assertEquals(List.of(3, 4), seqs(wrapper.execute(next).getData()));

        // Fetching the later pages of a result is processing time.
        fill(30, 40);
        // The limit of 40 lifts the default of 4, and a fetch size of 1 means 40 pages, all of
        // which select collects.
        SelectQuery onePerPage = partition("items", 30);
        onePerPage.setLimit(40);
        onePerPage.setMaximumFetchSize(1);
        assertEquals(40, select(onePerPage).size());
        assertTrue(wrapper.getProcessTime() > 0);
    }

    @Test
    void updateColumnsCountersAndCollections() throws Exception {
        // The first update targets the full key id 5, seq 1. It sets name and score, appends b and
        // c to notes, adds x and y to tags and puts k1 and k2 in attrs, with a 300-second TTL and
        // write timestamp 2000000.
        UpdateQuery update = new UpdateQuery(KS, "items");
        update.update("name", "updated");
        update.update("score", 7);
        update.addToList("notes", List.of("b", "c"), UpdateQuery.ListConstants.APPEND);
        update.addToSet("tags", Set.of("x", "y"));
        update.updateMap("attrs", Map.of("k1", "v1", "k2", "v2"));
        update.setTtl(300);
        update.setTimeStamp(2_000_000L);
        update.addCondition("id", 5L, SelectQuery.ComparisonConstants.EQUAL_TO);
        update.addCondition("seq", 1, SelectQuery.ComparisonConstants.EQUAL_TO);
        wrapper.execute(update);

        // After this second update, notes becomes [a, b, c], tags loses x, and k1 is replaced.
        UpdateQuery change = new UpdateQuery(KS, "items");
        change.addToList("notes", "a", UpdateQuery.ListConstants.PREPEND);
        change.removeFromSet("tags", "x");
        change.updateMap("attrs", "k1", "changed");
        change.addCondition("id", 5L, SelectQuery.ComparisonConstants.EQUAL_TO);
        change.addCondition("seq", 1, SelectQuery.ComparisonConstants.EQUAL_TO);
        wrapper.execute(change);
        // Removing c leaves notes as [a, b].
        UpdateQuery remove = new UpdateQuery(KS, "items");
        remove.removeFromList("notes", "c");
        // Removing from a list reads first, which ANY (the default write level) does not allow.
        remove.setConsistency(Consistency.ONE);
        remove.addCondition("id", 5L, SelectQuery.ComparisonConstants.EQUAL_TO);
        remove.addCondition("seq", 1, SelectQuery.ComparisonConstants.EQUAL_TO);
        wrapper.execute(remove);

        Row row = cql("SELECT name, score, notes, tags, attrs, TTL(name) AS t, WRITETIME(name) AS w FROM query_ks.items WHERE id=5 AND seq=1").get(0);
        assertEquals("updated", row.getString("name"));
        assertEquals(7, row.getInt("score"));
        assertEquals(List.of("a", "b"), row.getList("notes", String.class));
        assertEquals(Set.of("y"), row.getSet("tags", String.class));
        assertEquals(Map.of("k1", "changed", "k2", "v2"), row.getMap("attrs", String.class, String.class));
        // Only the first update wrote name, so its TTL (300, still above 250 a few seconds later)
        // and its timestamp of 2000000 still show.
        assertTrue(row.getInt("t") > 250);
        assertEquals(2_000_000L, row.getLong("w"));

        // Cassandra counter writes do not accept ANY, hence ONE. The three steps add 5, add 5 and
        // take 3, leaving 7.
        for (UpdateQuery.CounterConstants direction : List.of(UpdateQuery.CounterConstants.INCREMENT, UpdateQuery.CounterConstants.INCREMENT,
                UpdateQuery.CounterConstants.DECREMENT)) {
            UpdateQuery counter = new UpdateQuery(KS, "hits");
            counter.updateCounter("hits", direction == UpdateQuery.CounterConstants.INCREMENT ? 5 : 3, direction);
            counter.addCondition("id", 5L, SelectQuery.ComparisonConstants.EQUAL_TO);
            counter.setConsistency(Consistency.ONE);
            wrapper.execute(counter);
        }
        assertEquals(7L, cql("SELECT hits FROM query_ks.hits WHERE id=5").get(0).getLong("hits"));

        // With no condition the update names no row, and the test expects execute to throw
        // QueryException.
        UpdateQuery noCondition = new UpdateQuery(KS, "items");
        noCondition.update("name", "nowhere");
        assertThrows(QueryException.class, () -> wrapper.execute(noCondition));
    }

    @Test
    void deleteByConditionInAndTimestamp() throws Exception {
        // Partition 6 gets seqs 1 to 3, and partitions 7 and 8 get one row each.
        fill(6, 3);
        fill(7, 1);
        fill(8, 1);
        DeleteQuery one = new DeleteQuery(KS, "items");
        one.addCondition("id", 6L, SelectQuery.ComparisonConstants.EQUAL_TO);
        one.addCondition("seq", 1, SelectQuery.ComparisonConstants.EQUAL_TO);
        wrapper.execute(one);
        assertEquals(List.of(2, 3), seqs(select(partition("items", 6))));

        DeleteQuery older = new DeleteQuery(KS, "items");
        older.addCondition("id", 6L, SelectQuery.ComparisonConstants.EQUAL_TO);
        // This partition delete is stamped 1, older than the rows' own write timestamps, so the
        // rows shadow it and both remain.
        older.setTimeStamp(1L);
        wrapper.execute(older);
        assertEquals(2, select(partition("items", 6)).size());

        DeleteQuery in = new DeleteQuery(KS, "items");
        // Mixes a list and a lone value in one IN clause; the test expects 6, 7 and 8 all to be
        // removed.
        in.addInClause("id", List.of(6L, 7L), 8L);
        wrapper.execute(in);
        assertTrue(cql("SELECT id FROM query_ks.items WHERE id IN (6, 7, 8)").isEmpty());
    }

    @Test
    void batchesSplitIntoChunksAndEveryRowLands() throws Exception {
        BatchQuery batch = new BatchQuery();
        PartitionBatch partitions = new PartitionBatch();
        for (int seq = 1; seq <= 5; seq++) {
            batch.addToBatch(insert("items", 9, seq, "b" + seq));
            // Odd seqs go to partition 11 and even seqs to 10 (10 + seq % 2), so this batch spans
            // two partitions.
            partitions.addToBatch(insert("items", 10 + seq % 2, seq, "p" + seq));
        }
        wrapper.execute(batch);
        wrapper.execute(partitions);
        // Only checks that every row lands, not how the five statements were grouped under the
        // per-batch limit of 2.
        assertEquals(5, cql("SELECT seq FROM query_ks.items WHERE id=9").size());
        assertEquals(5, cql("SELECT seq FROM query_ks.items WHERE id IN (10, 11)").size());

        // One prepared statement is bound to five value rows, so a single batch entry yields five
        // rows in partition 12.
        PreparedQuery rows = new PreparedQuery(KS, "INSERT INTO query_ks.items(id, seq, name) VALUES (?, ?, ?)");
        List<Object[]> values = new ArrayList<>();
        for (int seq = 1; seq <= 5; seq++) {
            values.add(new Object[] {12L, seq, "pb" + seq});
        }
        rows.setVariableBindingForBatch(values);
        PreparedBatch prepared = new PreparedBatch();
        prepared.addToBatch(rows);
        wrapper.execute(prepared);
        assertEquals(5, cql("SELECT seq FROM query_ks.items WHERE id=12").size());

        // Three prepared queries run as two prepared batches (per.batch=2).
        PreparedBatch chunked = new PreparedBatch();
        // Two single bindings plus one query with two bound rows make four rows in partition 16.
        for (int seq = 1; seq <= 2; seq++) {
            PreparedQuery single = new PreparedQuery(KS, "INSERT INTO query_ks.items(id, seq, name) VALUES (?, ?, ?)");
            single.setVariableBindingForSingle(new Object[] {16L, seq, "single"});
            chunked.addToBatch(single);
        }
        PreparedQuery more = new PreparedQuery(KS, "INSERT INTO query_ks.items(id, seq, name) VALUES (?, ?, ?)");
        more.setVariableBindingForBatch(List.of(new Object[] {16L, 3, "rows"}, new Object[] {16L, 4, "rows"}));
        chunked.addToBatch(more);
        wrapper.execute(chunked);
        assertEquals(4, cql("SELECT seq FROM query_ks.items WHERE id=16").size());

        // A prepared batch run twice sends its statement once each time.
        PreparedQuery append = new PreparedQuery(KS, "UPDATE query_ks.items SET notes = notes + ? WHERE id = ? AND seq = ?");
        // Appending to a list is not idempotent, so two executions give [x, x]; a repeat or skip
        // within either run would show up as a different length.
        append.setVariableBindingForSingle(new Object[] {List.of("x"), 17L, 1});
        PreparedBatch twice = new PreparedBatch();
        twice.addToBatch(append);
        wrapper.execute(twice);
        wrapper.execute(twice);
        assertEquals(List.of("x", "x"), cql("SELECT notes FROM query_ks.items WHERE id=17 AND seq=1").get(0).getList("notes", String.class));
    }

    @Test
    void preparedQueriesBindSingleValues() throws Exception {
        // The prepared insert, update, select and delete bind values by position, in the order of
        // the ? markers.
        PreparedQuery insert = new PreparedQuery(KS, "INSERT INTO query_ks.items(id, seq, name) VALUES (?, ?, ?)");
        insert.setVariableBindingForSingle(new Object[] {13L, 1, "prepared"});
        wrapper.execute(insert);
        PreparedQuery update = new PreparedQuery(KS, "UPDATE query_ks.items SET name = ? WHERE id = ? AND seq = ?");
        update.setVariableBindingForSingle(new Object[] {"changed", 13L, 1});
        wrapper.execute(update);
        PreparedQuery select = new PreparedQuery(KS, "SELECT name FROM query_ks.items WHERE id = ? AND seq = ?");
        select.setVariableBindingForSingle(new Object[] {13L, 1});
        assertEquals("changed", wrapper.execute(select).getData().get(0).getString("name"));
        // The update's bound values are expected by column name: id maps to 13 and seq to 1, even
        // though name comes first among the markers.
        assertEquals(Arrays.asList(13L, 1), List.of(update.getQueryAttributes().getValue("id"), update.getQueryAttributes().getValue("seq")));
        PreparedQuery delete = new PreparedQuery(KS, "DELETE FROM query_ks.items WHERE id = ? AND seq = ?");
        delete.setVariableBindingForSingle(new Object[] {13L, 1});
        wrapper.execute(delete);
        assertTrue(cql("SELECT name FROM query_ks.items WHERE id=13").isEmpty());
    }
}
