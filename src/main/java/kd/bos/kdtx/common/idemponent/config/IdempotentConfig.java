/*
 * Holds the kdtx.idem.index_exist_with_tablename switch, which is false by default; the static
 * observer rewrites the field whenever the configured value changes, and the getter returns the
 * current value.
 */
package kd.bos.kdtx.common.idemponent.config;

import kd.bos.util.ConfigurationUtil;

/**
 * 幂等配置
 */
public final class IdempotentConfig {
    private static boolean indexExistWithTableName = false;

    static {
        ConfigurationUtil.observeBoolean("kdtx.idem.index_exist_with_tablename", indexExistWithTableName,
                v -> indexExistWithTableName = v);
    }

    private IdempotentConfig() {
    }

    public static boolean isIndexExistWithTableName() {
        return indexExistWithTableName;
    }
}
