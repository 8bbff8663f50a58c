/*
 * Follows the README path end to end: it creates the schema from the conf files, opens sessions
 * from the properties path, inserts two demo.users rows and reads them back with an IN select.
 */
package com.talrazo.framework.cassandra;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.datastax.oss.driver.api.core.cql.Row;
import com.talrazo.cassandra.query.InsertQuery;
import com.talrazo.cassandra.query.SelectQuery;
import com.talrazo.cassandra.util.CassandraAccessControl;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The README example's path against the local node: schema from conf/, sessions, insert, select.
 */
class ExampleFlowTest {
    @Test
    void schemaSessionsInsertAndSelect() throws Exception {
        CassandraAccessControl.enableCassandraAccess();
        // The datacenter name must match the local node's; the null argument means replication
        // comes from the schema file itself.
        AccessWrapper.initiateCassandraSchema("conf/schema.xml", "conf/cassandra.properties", null, "datacenter1");
        AccessWrapper.initialiseCassandraCluster("conf/cassandra.properties");

        QueryWrapper demo = new QueryWrapper("demo");
        for (long id = 101; id <= 102; id++) {
            InsertQuery insert = new InsertQuery("demo", "users");
            insert.setNames("id", "name", "city");
            insert.setValues(id, "user" + id, "Oslo");
            demo.execute(insert);
        }
        SelectQuery select = new SelectQuery("demo", "users");
        // Ids are passed as long to match the bigint id that the check reads back with getLong.
        select.addInClause("id", 101L, 102L);
        List<String> names = new ArrayList<>();
        for (Row row : demo.execute(select).getData()) {
            names.add(row.getLong("id") + ":" + row.getString("name"));
        }
        // The assertion expects rows in the order 101 then 102.
        assertEquals(List.of("101:user101", "102:user102"), names);
        // Closes the sessions opened by initialiseCassandraCluster above.
        AccessWrapper.close();
    }
}
