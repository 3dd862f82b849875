/*
 * Sends each storage operation to one of two shared stores, chosen by strategy. save builds the
 * running record itself from the properties, and the other per-key operations pass the route and
 * key straight through. Renewal always goes to the database store, while history cleaning runs on
 * both stores for the route.
 */
package kd.bos.kdtx.common.idemponent.storage;

import java.util.Date;

import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.idemponent.pojo.RpcIdempotentProcess;
import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;
import kd.bos.kdtx.common.idemponent.properties.StorageStrategyEnum;
import kd.bos.kdtx.common.idemponent.utils.RenewalInstanceUtil;

/**
 * 幂等存储入口, 按存储策略选择存储实现
 */
public class IdempotentStorageHelper {

    /**
     * Both stores are created once when the class loads and shared by every caller on every
     * thread.
     */
    private static final IdempotentStorageService dbStorage = new IdempotentDbStorageImpl();
    private static final IdempotentStorageService redisStorage = new IdempotentRedisStorageImpl();

    private IdempotentStorageHelper() {
    }

    private static IdempotentStorageService getStorage(StorageStrategyEnum storageStrategy) {
        // Anything but DB, including null, selects Redis, so properties with no strategy set are
        // kept in Redis.
        return storageStrategy == StorageStrategyEnum.DB ? dbStorage : redisStorage;
    }

    public static RpcIdempotentProcess get(StorageStrategyEnum storageStrategy, DBRoute dbRoute, String idempotentKey) {
        return getStorage(storageStrategy).get(dbRoute, idempotentKey);
    }

    /**
     * 保存执行中("0")的幂等记录, 续期实例为本实例
     */
    public static void save(StorageStrategyEnum storageStrategy, DBRoute dbRoute, IdempotentProperties idempotentProperties) {
        // One timestamp feeds both createdTime and renewalTime, so a freshly saved record has them
        // exactly equal.
        long now = System.currentTimeMillis();
        RpcIdempotentProcess rpcIdempotentProcess = new RpcIdempotentProcess();
        rpcIdempotentProcess.setIdempotentKey(idempotentProperties.getIdempotentKey());
        rpcIdempotentProcess.setCreatedTime(new Date(now));
        // The instance id is fixed for the process, so it marks which process owns this running
        // record.
        rpcIdempotentProcess.setRenewalInstance(RenewalInstanceUtil.getRenewalInstance());
        rpcIdempotentProcess.setRenewalTime(now);
        rpcIdempotentProcess.setAliveTime(idempotentProperties.getAlivedTime());
        rpcIdempotentProcess.setExecuteStatus("0");
        // For Redis, a second save of a key that is still held throws IdemKeyConflictException, as
        // the Redis store test expects.
        getStorage(storageStrategy).save(dbRoute, rpcIdempotentProcess);
    }

    public static void deleteIdem(StorageStrategyEnum storageStrategy, DBRoute dbRoute, String idempotentKey) {
        getStorage(storageStrategy).deleteIdem(dbRoute, idempotentKey);
    }

    public static void executeCompleted(StorageStrategyEnum storageStrategy, DBRoute dbRoute, String idempotentKey, String result) {
        getStorage(storageStrategy).executeCompleted(dbRoute, idempotentKey, result);
    }

    public static void executeException(StorageStrategyEnum storageStrategy, DBRoute dbRoute, String idempotentKey) {
        getStorage(storageStrategy).executeException(dbRoute, idempotentKey);
    }

    public static String copySuccessResult(StorageStrategyEnum storageStrategy, DBRoute dbRoute, String idempotentKey) {
        return getStorage(storageStrategy).copySuccessResult(dbRoute, idempotentKey);
    }

    /**
     * 数据库存储续期; redis由看门狗在各租户上下文中续期
     */
    public static void renewal(DBRoute dbRoute, String renewalInstance) {
        // No strategy is taken here, so Redis records are never renewed through this method.
        dbStorage.renewal(dbRoute, renewalInstance);
    }

    /**
     * 两种存储各自清理该路由结果表中自己的记录
     */
    public static void cleanHistory(DBRoute dbRoute) {
        // Database cleanup runs first; if it throws, the Redis cleanup for this route is skipped.
        dbStorage.cleanHistory(dbRoute);
        redisStorage.cleanHistory(dbRoute);
    }
}
