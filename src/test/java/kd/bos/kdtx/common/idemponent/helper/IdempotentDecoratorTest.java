/*
 * Runs the decorator end to end on the route "decorator" with both stores. OrderService counts its
 * runs and inserts an order row each time, so the tests can tell real work apart from replayed
 * results. The tests cover four cases: a repeat returns the stored result, a large Redis result
 * comes back whole, a failed run leaves no row and can run again, and a concurrent duplicate waits
 * for the first result. setUp installs tenant t1/account a1 and creates the order table before
 * each test.
 */
package kd.bos.kdtx.common.idemponent.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;
import org.junit.Before;
import org.junit.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.idemponent.TestContext;
import kd.bos.kdtx.common.idemponent.pojo.IdempotentParam;
import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;
import kd.bos.kdtx.common.idemponent.properties.StorageStrategyEnum;

public class IdempotentDecoratorTest {

    /**
     * Every test writes to this one route, and unique order numbers keep the tests from seeing
     * each other's rows and keys.
     */
    private static final DBRoute ROUTE = DBRoute.of("decorator");

    /**
     * The business service: counts its runs, writes an order row in the caller's transaction.
     */
    public static class OrderService {
        /**
         * These fields are set by the test thread and read by pool threads, hence the atomic
         * counter and volatile flags.
         */
        final AtomicInteger runs = new AtomicInteger();
        volatile boolean failing;
        volatile String result = "paid";
        /**
         * The latch has a count of one and trips on the first insert, telling the concurrency test
         * that the first call is inside the work.
         */
        final CountDownLatch started = new CountDownLatch(1);
        volatile long workMillis;

        public String pay(String orderNo) throws InterruptedException {
            runs.incrementAndGet();
            // The failure test expects this row to be gone after pay throws, so pay has to run
            // inside a transaction that is rolled back on failure.
            DB.execute(ROUTE, "insert into t_test_order (forderno) values (?)", new Object[] {orderNo});
            started.countDown();
            // workMillis defaults to 0; the concurrency test sets 300 to keep the first call busy
            // while the second one arrives.
            Thread.sleep(workMillis);
            if (failing) {
                throw new IllegalStateException("payment failed");
            }
            return result;
        }
    }

    private final OrderService service = new OrderService();

    @Before
    public void setUp() {
        TestContext.set("t1", "a1");
        DB.execute(ROUTE, "create table if not exists t_test_order (forderno varchar(64))");
    }

    private String pay(String orderNo, StorageStrategyEnum storage) throws Exception {
        // The key comes only from the method name and order number, so repeat calls for one order
        // share it.
        IdempotentProperties<String> props = DefaultIdempotentPropertiesHelper.generate("OrderService.pay", orderNo, ROUTE.getRouteKey());
        props.setStorageStrategy(storage);
        List<IdempotentParam> params = Collections.singletonList(new IdempotentParam(0, String.class, orderNo));
        return IdempotentDecorator.execute(props, service, "pay", params);
    }

    private int orderRows(String orderNo) {
        // An empty result set counts as 0 rows.
        return DB.query(ROUTE, "select count(*) from t_test_order where forderno = ?", new Object[] {orderNo},
                rs -> rs.next() ? rs.getInt(1) : 0);
    }

    @Test
    public void repeatWithDbStorageGetsStoredResult() throws Exception {
        String orderNo = TestContext.unique("db");

        // The second call returns the stored "paid", and the run count of 1 shows the work ran
        // only once.
        assertEquals("paid", pay(orderNo, StorageStrategyEnum.DB));
        assertEquals("paid", pay(orderNo, StorageStrategyEnum.DB));
        assertEquals(1, service.runs.get());
    }

    @Test
    public void repeatWithRedisStorageGetsLargeResultWhole() throws Exception {
        String orderNo = TestContext.unique("redis");
        // 200 repeats of a 10-character string make a 2000-character result, which must come back
        // from Redis whole on the repeat call.
        service.result = StringUtils.repeat("0123456789", 200);

        assertEquals(service.result, pay(orderNo, StorageStrategyEnum.REDIS));
        assertEquals(service.result, pay(orderNo, StorageStrategyEnum.REDIS));
        assertEquals(1, service.runs.get());
    }

    @Test
    public void failedRunIsRolledBackAndRunsAgain() throws Exception {
        // For each storage, one failed run and one successful run give 2 runs, so the two storages
        // total the 4 asserted below.
        for (StorageStrategyEnum storage : StorageStrategyEnum.values()) {
            String orderNo = TestContext.unique(storage.name());
            service.failing = true;
            try {
                pay(orderNo, storage);
                fail("the failure must come out");
            } catch (InvocationTargetException e) {
                assertEquals("payment failed", e.getCause().getMessage());
            }
            assertEquals(0, orderRows(orderNo));

            service.failing = false;
            assertEquals("paid", pay(orderNo, storage));
            assertEquals(1, orderRows(orderNo));
        }
        assertEquals(4, service.runs.get());
    }

    @Test
    public void duplicateWhileRunningWaitsForResult() throws Exception {
        String orderNo = TestContext.unique("concurrent");
        service.workMillis = 300;
        ExecutorService pool = Executors.newFixedThreadPool(2);
        try {
            Future<String> first = pool.submit(() -> {
                // Each pool thread installs its own request context before calling the decorator.
                TestContext.set("t1", "a1");
                return pay(orderNo, StorageStrategyEnum.REDIS);
            });
            // Waiting for the first insert ensures the second call arrives while the first is
            // still running.
            assertTrue(service.started.await(10, TimeUnit.SECONDS));
            Future<String> second = pool.submit(() -> {
                TestContext.set("t1", "a1");
                return pay(orderNo, StorageStrategyEnum.REDIS);
            });

            assertEquals("paid", first.get(10, TimeUnit.SECONDS));
            assertEquals("paid", second.get(10, TimeUnit.SECONDS));
            // A single run shows that the second caller got the first call's result instead of
            // running the work again.
            assertEquals(1, service.runs.get());
        } finally {
            // shutdownNow interrupts any worker still sleeping if an assertion failed first.
            pool.shutdownNow();
        }
    }
}
