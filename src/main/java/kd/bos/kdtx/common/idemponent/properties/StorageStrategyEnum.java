package kd.bos.kdtx.common.idemponent.properties;

/**
 * 幂等记录存储策略枚举
 */
public enum StorageStrategyEnum {
    /**
     * redis存储
     */
    REDIS,
    /**
     * 数据库存储
     */
    DB
}
