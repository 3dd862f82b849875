/*
 * Process-wide registry of namespaces keyed by tenant and account joined with "#", the form
 * IdempotentSchedule builds. getAll returns the live map itself.
 */
package kd.bos.kdtx.common.idemponent.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.kdtx.common.idemponent.pojo.IdempotentNamespace;

/**
 * 幂等存储空间池, key 为 tenantId#accountId
 */
public class IdempotentNamespacePool {

    private static final Map<String, IdempotentNamespace> namespaces = new ConcurrentHashMap<>();

    private IdempotentNamespacePool() {
    }

    public static Map<String, IdempotentNamespace> getAll() {
        return namespaces;
    }

    /**
     * 获取存储空间, 不存在时创建
     */
    public static IdempotentNamespace get(String tenantIdAccountId) {
        // computeIfAbsent creates the namespace atomically, so threads registering the same tenant
        // get one shared instance and none of their routes are lost.
        return namespaces.computeIfAbsent(tenantIdAccountId, k -> new IdempotentNamespace());
    }
}
