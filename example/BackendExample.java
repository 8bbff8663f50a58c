/*
 * Writes two users into keyspace demo and reads both back through one IN query. The calls go in
 * the order the tests also use: access is enabled, the schema is initiated, cluster sessions are
 * opened, and only then is the QueryWrapper made. AccessWrapper.close ends the run.
 */
import com.datastax.oss.driver.api.core.cql.Row;
import com.talrazo.cassandra.query.InsertQuery;
import com.talrazo.cassandra.query.SelectQuery;
import com.talrazo.cassandra.util.CassandraAccessControl;
import com.talrazo.framework.cassandra.AccessWrapper;
import com.talrazo.framework.cassandra.QueryWrapper;

/**
 * The README's example: schema and sessions from conf/, two rows written and read back.
 */
public class BackendExample {
    public static void main(String[] args) throws Exception {
        CassandraAccessControl.enableCassandraAccess();
        AccessWrapper.initiateCassandraSchema("conf/schema.xml", "conf/cassandra.properties", null, "datacenter1");
        AccessWrapper.initialiseCassandraCluster("conf/cassandra.properties");

        QueryWrapper demo = new QueryWrapper("demo");
        // Each row's values follow the setNames order id, name, city, and the ids are longs to
        // match the 1L and 2L of the IN clause.
        Object[][] users = {{1L, "Ada", "London"}, {2L, "Linus", "Helsinki"}};
        for (Object[] user : users) {
            InsertQuery insert = new InsertQuery("demo", "users");
            insert.setNames("id", "name", "city");
            insert.setValues(user);
            demo.execute(insert);
        }

        SelectQuery select = new SelectQuery("demo", "users");
        select.addInClause("id", 1L, 2L);
        for (Row row : demo.execute(select).getData()) {
            System.out.println(row.getLong("id") + " " + row.getString("name") + " " + row.getString("city"));
        }
        AccessWrapper.close();
    }
}
