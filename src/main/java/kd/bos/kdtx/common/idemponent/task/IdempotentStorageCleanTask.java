/*
 * A background task, held as a single lazily created instance, that repeatedly purges old
 * idempotent records for every registered namespace. run sleeps and then calls clean, which splits
 * each namespace-pool key into tenant and account ids, installs them as the thread's request
 * context and hands the namespace's route names to cleanHistoryByDBRoute. That method turns each
 * name into a DBRoute, caching it in dbRouteMap, and passes it to
 * IdempotentStorageHelper.cleanHistory. Errors from one route are logged and skipped, while any
 * other error ends only the current round, because run logs it and keeps looping. As an
 * IdempotentService it also builds hour-scoped idempotent properties for a route name.
 */
package kd.bos.kdtx.common.idemponent.task;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.idemponent.pojo.IdempotentNamespace;
import kd.bos.kdtx.common.idemponent.properties.ConcurrentPolicyEnum;
import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;
import kd.bos.kdtx.common.idemponent.properties.StorageStrategyEnum;
import kd.bos.kdtx.common.idemponent.service.IdempotentService;
import kd.bos.kdtx.common.idemponent.storage.IdempotentStorageHelper;
import kd.bos.kdtx.common.idemponent.utils.IdempotentNamespacePool;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 幂等存储空间-历史清理任务
 * Runs every CLEAN_HISTORY_TIME minutes, setting a tenant context for each namespace before
 * cleaning that namespace's DB routes.
 */
public class IdempotentStorageCleanTask implements IdempotentService, Runnable {
    private static final Log logger = LogFactory.getLog(IdempotentStorageCleanTask.class);
    /**
     * Cache of route name to DBRoute, filled on first use and kept across rounds, so that
     * DBRoute.of runs only once for each name.
     */
    private volatile Map<String, DBRoute> dbRouteMap = new HashMap<>();
    private static int CLEAN_HISTORY_TIME = 60;

    /**
     * Holder idiom: INSTANCE is built when getInstance first touches this class, and JVM class
     * initialisation makes that happen exactly once.
     */
    private static class IdempotentStorageCleanTaskSingle {
        private static final IdempotentStorageCleanTask INSTANCE = new IdempotentStorageCleanTask();
    }

    private IdempotentStorageCleanTask() {
    }

    /**
     * 获取单例对象
     */
    public static IdempotentStorageCleanTask getInstance() {
        return IdempotentStorageCleanTaskSingle.INSTANCE;
    }


    @Override
    public IdempotentProperties getIdempotentProperties(Object param, Object lastParam) {
        // param must be a String route name, or this cast throws ClassCastException.
        String dbRoute = (String) param;
        IdempotentProperties idempotentProperties = new IdempotentProperties();
        // One hour in milliseconds, matching the hour granularity of the time key below.
        idempotentProperties.setAlivedTime(3600000L);
        String timeKey = getTimeKey();
        // The key joins a fixed prefix, the route name and the current hour as yyyyMMddHH. Calls
        // for one route within the same clock hour therefore share a key, and the next hour starts
        // a new one.
        idempotentProperties.setIdempotentKey("IdempotentStorageCleanTask" + dbRoute + timeKey);
        idempotentProperties.setStorageStrategy(StorageStrategyEnum.REDIS);
        idempotentProperties.setConcurrentPolicy(ConcurrentPolicyEnum.COPY_EXECUTE_RESULT);
        idempotentProperties.setDbRoute(DBRoute.of(dbRoute));
        return idempotentProperties;
    }

    /**
     * Formats the current time to hour precision in the JVM default time zone. Creating a new
     * formatter on each call keeps a SimpleDateFormat, which is not thread-safe, from being
     * shared.
     */
    private String getTimeKey() {
        Date date = new Date();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHH");
        return simpleDateFormat.format(date);
    }

    @Override
    public void run() {
        // Sleeps before the first round, so the first clean happens 60 minutes after start. An
        // interrupt is logged, the flag restored and the task ends.
        while (true) {
            try {
                //每1小时清理
                TimeUnit.MINUTES.sleep(CLEAN_HISTORY_TIME);
            } catch (InterruptedException e) {
                logger.error(e.getMessage(), e);
                Thread.currentThread().interrupt();
                return;
            }
            try {
                clean();
            } catch (Exception e) {
                logger.error("定时清理幂等记录异常:", e);
            }
        }
    }

    private void clean() {
        Map<String, IdempotentNamespace> namespaceMap = IdempotentNamespacePool.getAll();
        for (Map.Entry<String, IdempotentNamespace> namespaceEntry : namespaceMap.entrySet()) {
            String key = namespaceEntry.getKey();
            IdempotentNamespace namespace = namespaceEntry.getValue();
            // Keys are expected as tenantId#accountId. A key without '#' makes the [1] access
            // throw; the exception escapes clean, run logs it, and the remaining namespaces are
            // skipped for this round.
            String[] tenantIdAccountId = key.split("#");
            RequestContext rc = RequestContext.create();
            rc.setTenantId(tenantIdAccountId[0]);
            rc.setAccountId(tenantIdAccountId[1]);
            // The context must be installed before cleanHistoryByDBRoute, which reads it back for
            // its error messages.
            RequestContext.copyAndSet(rc);
            Set<String> dbRoutes = namespace.getDbRoutes();
            cleanHistoryByDBRoute(dbRoutes);
        }
    }

    /**
     * Runs under the context that clean installed. A failure on one route, including one from
     * DBRoute.of, is logged with the tenant and account, and the loop moves on to the next route.
     */
    private void cleanHistoryByDBRoute(Set<String> dbRoutes) {
        RequestContext rc = RequestContext.get();
        for (String dbRouteKey : dbRoutes) {
            DBRoute dbRoute = dbRouteMap.get(dbRouteKey);
            if (dbRoute == null) {
                dbRoute = DBRoute.of(dbRouteKey);
                dbRouteMap.put(dbRouteKey, dbRoute);
            }
            try {
                cleanHistory(dbRoute);
            } catch (Exception e) {
                // ignore it
                logger.error("清理异常,租户:" + rc.getTenantId() + " 数据中心:" + rc.getAccountId(), e);
            }
        }
    }

    /**
     * Innermost guard: exceptions from the helper are logged here, so they normally do not reach
     * the caller's catch.
     */
    private void cleanHistory(DBRoute dbRoute) {
        try {
            IdempotentStorageHelper.cleanHistory(dbRoute);
        } catch (Exception e) {
            // ignore it
            logger.error("清理幂等记录出现异常:" + e.getMessage(), e);
        }
    }
}
