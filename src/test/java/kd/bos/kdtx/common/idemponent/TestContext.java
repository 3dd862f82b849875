package kd.bos.kdtx.common.idemponent;

import java.lang.reflect.Method;
import java.util.UUID;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.kdtx.common.idemponent.helper.DefaultIdempotentPropertiesHelper;
import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;
import kd.bos.kdtx.common.idemponent.properties.StorageStrategyEnum;

/**
 * Sets the request context that the platform sets for each request.
 */
public class TestContext {

    public static void set(String tenantId, String accountId) {
        RequestContext rc = RequestContext.create();
        rc.setTenantId(tenantId);
        rc.setAccountId(accountId);
        RequestContext.copyAndSet(rc);
    }

    /**
     * A key or route no other test uses.
     */
    public static String unique(String prefix) {
        return prefix + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
    }

    /**
     * Properties with a key of their own on the route, kept in the storage given.
     */
    public static IdempotentProperties<String> props(String route, StorageStrategyEnum storage) {
        IdempotentProperties<String> props = DefaultIdempotentPropertiesHelper.generate(unique("key"), route);
        props.setStorageStrategy(storage);
        return props;
    }

    /**
     * Runs a background task's private round on a thread of its own, with no request context, as
     * its daemon thread does.
     */
    public static void runRound(Object task, String round) throws Exception {
        Method method = task.getClass().getDeclaredMethod(round);
        method.setAccessible(true);
        FutureTask<Object> future = new FutureTask<>(() -> method.invoke(task));
        new Thread(future).start();
        future.get(30, TimeUnit.SECONDS);
    }
}
