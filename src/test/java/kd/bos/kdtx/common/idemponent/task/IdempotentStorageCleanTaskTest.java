/*
 * Checks the storage clean task against a fresh database route. One test seeds the process and
 * result tables with expired and live rows, runs a single clean round, and expects only the rows
 * keyed "live" to remain. The other test checks the key the task builds for its own run on a
 * route.
 */
package kd.bos.kdtx.common.idemponent.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.idemponent.TestContext;
import kd.bos.kdtx.common.idemponent.helper.DefaultIdempotentPropertiesHelper;
import kd.bos.kdtx.common.idemponent.helper.IdempotentServiceHelper;
import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;

public class IdempotentStorageCleanTaskTest {

    /**
     * Reads every idempotent key in the table, sorted, so the assertions can compare against a
     * fixed list; an empty table gives an empty list.
     */
    private static List<String> keys(DBRoute route, String table) {
        return DB.query(route, "select fidempotentkey from " + table + " order by fidempotentkey", new Object[0], rs -> {
            List<String> keys = new ArrayList<>();
            while (rs.next()) {
                keys.add(rs.getString(1));
            }
            return keys;
        });
    }

    @Test
    public void cleanRemovesExpiredRowsAndKeepsLiveOnes() throws Exception {
        TestContext.set("t1", "a1");
        // A unique route name gives this run its own in-memory database, so rows left by other
        // tests cannot affect the assertions.
        String route = TestContext.unique("clean");
        DBRoute dbRoute = DBRoute.of(route);
        // the first call creates the tables and registers the route for cleaning
        IdempotentServiceHelper.idempotent(DefaultIdempotentPropertiesHelper.generate(TestContext.unique("key"), route));
        long now = System.currentTimeMillis();
        String process = "insert into t_idem_rpcidempotentprocess (fidempotentkey, frenewaltime, falivedtime) values (?, ?, ?)";
        // This row's renewal time plus alive time is now minus 9000 ms, which is already past.
        DB.execute(dbRoute, process, new Object[] {"expired", now - 10000, 1000L});
        // This row's renewal time plus alive time reaches one hour ahead of now.
        DB.execute(dbRoute, process, new Object[] {"live", now, 3600000L});
        String result = "insert into t_idem_rpcidempotentresult (fidempotentkey, fcreatedtime, ftype) values (?, ?, ?)";
        // 2 * 24 * 3600 * 1000 = 172,800,000 ms, which is two days.
        Date twoDaysAgo = new Date(now - 2 * 24 * 3600 * 1000L);
        DB.execute(dbRoute, result, new Object[] {"db-old", twoDaysAgo, "1"});
        // This row differs from db-old only in ftype, and both are expected to be removed.
        DB.execute(dbRoute, result, new Object[] {"redis-old", twoDaysAgo, "0"});
        DB.execute(dbRoute, result, new Object[] {"live", new Date(now), "1"});

        TestContext.runRound(IdempotentStorageCleanTask.getInstance(), "clean");

        assertEquals(Arrays.asList("live"), keys(dbRoute, "t_idem_rpcidempotentprocess"));
        assertEquals(Arrays.asList("live"), keys(dbRoute, "t_idem_rpcidempotentresult"));
    }

    @Test
    public void taskKeyIsTheSameWithinAnHour() {
        // The same route is passed twice with a null second argument, so the two results should
        // carry the same key.
        IdempotentProperties first = IdempotentStorageCleanTask.getInstance().getIdempotentProperties("route1", null);
        IdempotentProperties second = IdempotentStorageCleanTask.getInstance().getIdempotentProperties("route1", null);

        assertEquals(first.getIdempotentKey(), second.getIdempotentKey());
        assertTrue(first.getIdempotentKey().startsWith("IdempotentStorageCleanTaskroute1"));
        assertEquals("route1", first.getDbRoute().getRouteKey());
    }
}
