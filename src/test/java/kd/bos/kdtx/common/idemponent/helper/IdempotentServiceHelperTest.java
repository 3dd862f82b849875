/*
 * Exercises the helper that checks, records and finishes idempotent calls. idempotent returns
 * false when the call should go ahead, and when the skipidemcheck system property is "true" it
 * stores nothing. getConcurrentResult answers a duplicate by policy: with the result parsed into a
 * type or as raw text, with an empty instance, or with a KDException. Also covered: an expired
 * record is replaced by a new running one, an alive time over one day is cut to a day, a null
 * route fails, and the database tables, keys and indexes exist after first use and setup runs
 * again for another tenant.
 */
package kd.bos.kdtx.common.idemponent.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.kdtx.common.idemponent.TestContext;
import kd.bos.kdtx.common.idemponent.exception.RetryIdempotentException;
import kd.bos.kdtx.common.idemponent.properties.ConcurrentPolicyEnum;
import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;
import kd.bos.kdtx.common.idemponent.properties.StorageStrategyEnum;
import kd.bos.kdtx.common.idemponent.storage.IdempotentStorageHelper;

public class IdempotentServiceHelperTest {

    @Before
    public void setUp() {
        TestContext.set("t1", "a1");
    }

    /**
     * True when the catalog query finds any row for the name.
     */
    private static boolean exists(DBRoute route, String catalogSql, String name) {
        return DB.query(route, catalogSql, new Object[] {name}, rs -> rs.next());
    }

    @Test
    public void concurrentResultFollowsPolicy() throws Exception {
        IdempotentProperties<String> props = TestContext.props("helper", StorageStrategyEnum.REDIS);
        // False for a new key means the caller should run the work, which leaves a running record
        // behind.
        assertFalse(IdempotentServiceHelper.idempotent(props));
        IdempotentServiceHelper.executeCompleted(props.getStorageStrategy(), props.getDbRoute(), props.getIdempotentKey(),
                props.getConcurrentPolicy(), "{\"status\":\"paid\"}");

        // Under the default policy the stored JSON is parsed into the asked type, while the
        // untyped overload returns the stored text unchanged.
        assertEquals("paid", IdempotentServiceHelper.getConcurrentResult(props, HashMap.class).get("status"));
        assertEquals("{\"status\":\"paid\"}", IdempotentServiceHelper.getConcurrentResult(props));
        props.setConcurrentPolicy(ConcurrentPolicyEnum.QUICK_RETURN);
        // QUICK_RETURN builds a new ArrayList through its no-argument constructor, so the result
        // is empty.
        assertTrue(IdempotentServiceHelper.getConcurrentResult(props, ArrayList.class).isEmpty());
        props.setConcurrentPolicy(ConcurrentPolicyEnum.QUICK_EXCEPTION);
        try {
            IdempotentServiceHelper.getConcurrentResult(props, HashMap.class);
            fail("QUICK_EXCEPTION must throw");
        } catch (KDException e) {
            // expected
        }
    }

    @Test
    public void skipCheckStoresNothing() {
        IdempotentProperties<String> props = TestContext.props("helper", StorageStrategyEnum.REDIS);
        // The property is set only around this call and cleared in finally, so the remaining tests
        // still check normally.
        System.setProperty("skipidemcheck", "true");
        try {
            assertFalse(IdempotentServiceHelper.idempotent(props));
        } finally {
            System.clearProperty("skipidemcheck");
        }
        assertNull(IdempotentStorageHelper.get(StorageStrategyEnum.REDIS, props.getDbRoute(), props.getIdempotentKey()));
    }

    @Test
    public void expiredRecordIsRemovedAndRunsAgain() throws Exception {
        IdempotentProperties<String> props = TestContext.props("helper", StorageStrategyEnum.DB);
        // With 1 ms alive time, the 5 ms sleep expires the completed record, so the next
        // idempotent call runs again and leaves a new record in status "0".
        props.setAlivedTime(1L);
        assertFalse(IdempotentServiceHelper.idempotent(props));
        IdempotentServiceHelper.executeCompleted(props.getStorageStrategy(), props.getDbRoute(), props.getIdempotentKey(),
                props.getConcurrentPolicy(), "done");
        Thread.sleep(5);

        assertFalse(IdempotentServiceHelper.idempotent(props));
        assertEquals("0", IdempotentStorageHelper.get(props.getStorageStrategy(), props.getDbRoute(), props.getIdempotentKey()).getExecuteStatus());
    }

    @Test
    public void aliveTimeIsCutToOneDay() {
        IdempotentProperties<String> props = TestContext.props("helper", StorageStrategyEnum.DB);
        // Three days is 259,200,000 ms; idempotent cuts the properties in place to 86,400,000 ms.
        props.setAlivedTime(3 * 24 * 3600 * 1000L);

        assertFalse(IdempotentServiceHelper.idempotent(props));
        assertEquals(24 * 3600 * 1000L, (long) props.getAlivedTime());
    }

    @Test
    public void nullRouteIsRejected() {
        IdempotentProperties<String> props = TestContext.props("helper", StorageStrategyEnum.DB);
        // The same null route surfaces two ways: idempotent throws KDException directly, while
        // retryIdempotent wraps it in RetryIdempotentException.
        props.setDbRoute(null);
        try {
            IdempotentServiceHelper.idempotent(props);
            fail("a null route must be rejected");
        } catch (KDException e) {
            // expected
        }
        try {
            IdempotentServiceHelper.retryIdempotent(props);
            fail("a null route must be rejected");
        } catch (RetryIdempotentException e) {
            assertTrue(e.getCause() instanceof KDException);
        }
    }

    @Test
    public void tablesAreCreatedOnceAndSetupRunsAgainPerTenant() {
        // A fresh route guarantees the tables are created by this call rather than left over from
        // another test.
        String route = TestContext.unique("tables");
        assertFalse(IdempotentServiceHelper.idempotent(TestContext.props(route, StorageStrategyEnum.DB)));

        DBRoute dbRoute = DBRoute.of(route);
        String table = "SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = ?";
        String index = "SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = ?";
        // Primary keys are looked up in INFORMATION_SCHEMA, while tables and indexes come from the
        // KSQL catalog views.
        String primaryKey = "SELECT 1 FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS WHERE CONSTRAINT_TYPE = 'PRIMARY KEY' AND CONSTRAINT_NAME = ?";
        assertTrue(exists(dbRoute, table, "T_IDEM_RPCIDEMPOTENTPROCESS"));
        assertTrue(exists(dbRoute, table, "T_IDEM_RPCIDEMPOTENTRESULT"));
        assertTrue(exists(dbRoute, primaryKey, "PK_T_IDEM_RIPP"));
        assertTrue(exists(dbRoute, primaryKey, "PK_T_IDEM_RESULT"));
        assertTrue(exists(dbRoute, index, "IDX_IDEM_RPCIDEMPOTENTPROCESS"));
        assertTrue(exists(dbRoute, index, "IDX_IDEM_RPCIDEMPOTENTRESULT"));

        // The same route under another tenant and account must still return false, so running
        // setup over tables that already exist has to pass.
        TestContext.set("t2", "a2");
        assertFalse(IdempotentServiceHelper.idempotent(TestContext.props(route, StorageStrategyEnum.DB)));
    }
}
