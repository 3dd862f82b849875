/*
 * A watchdog, held as a single lazily created instance, that periodically extends idempotent
 * records. renewal walks the namespace pool and installs each key's tenant and account as the
 * request context. It then renews Redis through one shared IdempotentRedisStorageImpl and renews
 * each of the namespace's DB routes through IdempotentStorageHelper. Both calls pass the instance
 * returned by RenewalInstanceUtil.getRenewalInstance. DBRoute objects are cached in dbRouteMap
 * across rounds, and a failure on one route is logged as a warning without stopping the others.
 */
package kd.bos.kdtx.common.idemponent.watchdog;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.idemponent.pojo.IdempotentNamespace;
import kd.bos.kdtx.common.idemponent.storage.IdempotentRedisStorageImpl;
import kd.bos.kdtx.common.idemponent.storage.IdempotentStorageHelper;
import kd.bos.kdtx.common.idemponent.utils.IdempotentNamespacePool;
import kd.bos.kdtx.common.idemponent.utils.RenewalInstanceUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Renews idempotent records every 60 s: under each tenant's context, Redis and then each DB route.
 */
public class IdempotentWatchDog implements Runnable{
    private static final Log logger = LogFactory.getLog(IdempotentWatchDog.class);
    /**
     * Route name to DBRoute cache, filled on first use so that DBRoute.of runs once per name.
     */
    private volatile Map<String, DBRoute> dbRouteMap = new HashMap<>();
    /**
     * 90 seconds in milliseconds, which is 30 s more than the renewal period.
     */
    public static final Long INTERVAL_TIME = 90000L;
    /**
     * Sleep between rounds, in seconds.
     */
    private static int RENEWAL_TIME = 60;

    private static class IdempotentWatchDogSingle {
        private static final IdempotentWatchDog INSTANCE = new IdempotentWatchDog();
    }

    private IdempotentWatchDog() {
    }

    /**
     * 获取单例对象
     */
    public static IdempotentWatchDog getInstance() {
        return IdempotentWatchDogSingle.INSTANCE;
    }

    /**
     * Created once at class initialisation and reused for every namespace in every round.
     */
    private static final IdempotentRedisStorageImpl redisStorage = new IdempotentRedisStorageImpl();

     @Override
     public void run(){
         // Sleeps first, so the first renewal happens 60 s after start. An interrupt is logged,
         // the flag restored and the watchdog ends.
         while (true) {
             try {
                 //每60秒执行一次
                 TimeUnit.SECONDS.sleep(RENEWAL_TIME);
             } catch (InterruptedException e) {
                 logger.info("",e);
                 Thread.currentThread().interrupt();
                 return;
             }
             try {
                 renewal();
             } catch (Exception e) {
                 logger.error("续约出现异常, 请查询详细日志:", e);
             }
         }
     }

    /**
     * Under each namespace Redis is renewed first. If that throws, the rest of this round is skipped.
     */
    private void renewal() {
        Map<String, IdempotentNamespace> namespaceMap = IdempotentNamespacePool.getAll();
        for (Map.Entry<String, IdempotentNamespace> namespaceEntry : namespaceMap.entrySet()) {
            String key = namespaceEntry.getKey();
            IdempotentNamespace namespace = namespaceEntry.getValue();
            // Uses the same tenantId#accountId key format as the clean task. A key without '#'
            // throws here and ends the round.
            String[] tenantIdAccountId = key.split("#");
            RequestContext rc = RequestContext.create();
            rc.setTenantId(tenantIdAccountId[0]);
            rc.setAccountId(tenantIdAccountId[1]);
            RequestContext.copyAndSet(rc);
            //redis续约集合按租户与数据中心区分, 在该租户上下文中续约
            redisStorage.renewal(null,RenewalInstanceUtil.getRenewalInstance());
            //db续约
            Set<String> dbRoutes = namespace.getDbRoutes();
            renewalByDBRoute(dbRoutes);
        }
    }

    /**
     * Runs under the context that renewal set. Route failures are logged at warn level with the
     * tenant and account, and the next route is tried.
     */
    private void renewalByDBRoute(Set<String> dbRoutes) {
        RequestContext rc = RequestContext.get();
        for (String dbRouteKey : dbRoutes) {
            DBRoute dbRoute = dbRouteMap.get(dbRouteKey);
            if (dbRoute == null) {
                dbRoute = DBRoute.of(dbRouteKey);
                dbRouteMap.put(dbRouteKey, dbRoute);
            }
            try {
                IdempotentStorageHelper.renewal(dbRoute, RenewalInstanceUtil.getRenewalInstance());
            } catch (Exception e) {
                // ignore it
                logger.warn("续约异常,租户:" + rc.getTenantId() + " 数据中心:" + rc.getAccountId(), e);
            }
        }
    }

}
