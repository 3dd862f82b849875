/*
 * Exercises the renewal watchdog and its setup. In one round, a running DB record's renewal time
 * moves exactly 60000 ms forward, while a completed record keeps its time. A Redis renewal set
 * with a short TTL ends the round with a TTL above 60 s. The first idempotent call on a route
 * registers it under the "t1#a1" namespace and starts the watchdog and clean threads.
 */
package kd.bos.kdtx.common.idemponent.watchdog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.idemponent.TestContext;
import kd.bos.kdtx.common.idemponent.helper.IdempotentServiceHelper;
import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;
import kd.bos.kdtx.common.idemponent.properties.StorageStrategyEnum;
import kd.bos.kdtx.common.idemponent.utils.IdempotentNamespacePool;
import kd.bos.kdtx.common.idemponent.utils.RenewalInstanceUtil;
import redis.clients.jedis.Jedis;

public class IdempotentWatchDogTest {

    @Before
    public void setUp() {
        // Tenant t1 and account a1 appear later in the namespace key "t1#a1" and the Redis key
        // prefix "IDEM:t1:a1:".
        TestContext.set("t1", "a1");
    }

    /**
     * Asserts that the first idempotent call on new properties returns false, then returns those
     * properties so the test can complete or inspect the record.
     */
    private static IdempotentProperties<String> start(String route, StorageStrategyEnum storage) {
        IdempotentProperties<String> props = TestContext.props(route, storage);
        assertFalse(IdempotentServiceHelper.idempotent(props));
        return props;
    }

    private static long renewalTime(IdempotentProperties<String> props) {
        // Gives -1 when no process row exists for the key.
        return DB.query(props.getDbRoute(), "select frenewaltime from t_idem_rpcidempotentprocess where fidempotentkey = ?",
                new Object[] {props.getIdempotentKey()}, rs -> rs.next() ? rs.getLong(1) : -1L);
    }

    @Test
    public void runningDbRecordIsRenewedFinishedOneIsNot() throws Exception {
        String route = TestContext.unique("watchdog");
        IdempotentProperties<String> running = start(route, StorageStrategyEnum.DB);
        IdempotentProperties<String> finished = start(route, StorageStrategyEnum.DB);
        // Only the second record is completed, with the result "done", so the two records differ
        // only in being finished or still running.
        IdempotentServiceHelper.executeCompleted(StorageStrategyEnum.DB, finished.getDbRoute(), finished.getIdempotentKey(),
                finished.getConcurrentPolicy(), "done");
        long runningBefore = renewalTime(running);
        long finishedBefore = renewalTime(finished);

        TestContext.runRound(IdempotentWatchDog.getInstance(), "renewal");

        // A running record must advance by exactly 60000 ms; a different step or a skipped record
        // fails this check.
        assertEquals(runningBefore + 60000, renewalTime(running));
        assertEquals(finishedBefore, renewalTime(finished));
    }

    @Test
    public void runningRedisRecordIsRenewed() throws Exception {
        start("watchdog", StorageStrategyEnum.REDIS);
        // The renewal set's key joins tenant, account and this instance's renewal id.
        String renewalSet = "IDEM:t1:a1:" + RenewalInstanceUtil.getRenewalInstance();
        try (Jedis jedis = new Jedis(System.getProperty("redis.sessionless.url"))) {
            // The TTL is cut to 2000 ms, so a TTL over 60000 after the round can only come from
            // the watchdog's renewal.
            jedis.pexpire(renewalSet, 2000);

            TestContext.runRound(IdempotentWatchDog.getInstance(), "renewal");

            assertTrue(jedis.pttl(renewalSet) > 60000);
        }
    }

    @Test
    public void prepareRegistersRouteAndStartsTasks() {
        String route = TestContext.unique("schedule");
        start(route, StorageStrategyEnum.DB);

        assertTrue(IdempotentNamespacePool.getAll().get("t1#a1").getDbRoutes().contains(route));
        // Collects the names of all live threads so the check below can find the two background
        // task threads.
        Set<String> threads = Thread.getAllStackTraces().keySet().stream().map(Thread::getName).collect(Collectors.toSet());
        assertTrue(threads.containsAll(Arrays.asList("kdtx-idempotent-watchdog", "kdtx-idempotent-clean")));
    }
}
