/*
 * Per tenant-and-account set of route keys, backed by a concurrent set so several threads can add
 * to it at once.
 */
package kd.bos.kdtx.common.idemponent.pojo;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 幂等存储空间: 一个租户与数据中心下使用过的数据库路由
 */
public class IdempotentNamespace {

    private final Set<String> dbRoutes = ConcurrentHashMap.newKeySet();

    public Set<String> getDbRoutes() {
        return dbRoutes;
    }
}
