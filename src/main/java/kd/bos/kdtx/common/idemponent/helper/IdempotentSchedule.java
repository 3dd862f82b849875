/*
 * Registers the current request's database route in the namespace of its tenant and account, keyed
 * as tenantId#accountId. The first call in the process also starts the watchdog and history-clean
 * tasks on daemon threads. prepare reads RequestContext.get() on the calling thread, so a context
 * must be set there first.
 */
package kd.bos.kdtx.common.idemponent.helper;

import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.context.RequestContext;
import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.idemponent.task.IdempotentStorageCleanTask;
import kd.bos.kdtx.common.idemponent.utils.IdempotentNamespacePool;
import kd.bos.kdtx.common.idemponent.watchdog.IdempotentWatchDog;

/**
 * 幂等调度: 登记路由, 首次调用时启动看门狗与历史清理任务
 */
public class IdempotentSchedule {

    /**
     * Process-wide flag; once true it stays true, so the background tasks start at most once per
     * class load.
     */
    private static final AtomicBoolean started = new AtomicBoolean(false);

    private IdempotentSchedule() {
    }

    static void prepare(DBRoute dbRoute) {
        RequestContext rc = RequestContext.get();
        IdempotentNamespacePool.get(rc.getTenantId() + "#" + rc.getAccountId()).getDbRoutes().add(dbRoute.getRouteKey());
        // compareAndSet lets exactly one racing caller start the threads, while every caller still
        // records its route above.
        if (started.compareAndSet(false, true)) {
            start(IdempotentWatchDog.getInstance(), "kdtx-idempotent-watchdog");
            start(IdempotentStorageCleanTask.getInstance(), "kdtx-idempotent-clean");
        }
    }

    private static void start(Runnable task, String name) {
        Thread thread = new Thread(task, name);
        // Daemon threads do not keep the JVM alive after the application's own threads end.
        thread.setDaemon(true);
        thread.start();
    }
}
