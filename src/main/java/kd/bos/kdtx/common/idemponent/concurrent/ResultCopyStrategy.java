/*
 * Fetches the stored success result of an earlier idempotent execution, located by the storage
 * strategy, database route and idempotent key held in the properties. The result comes back either
 * as raw text or parsed as JSON into the requested type, and both overloads read the same stored
 * value.
 */
package kd.bos.kdtx.common.idemponent.concurrent;

import java.io.Serializable;

import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;
import kd.bos.kdtx.common.idemponent.storage.IdempotentStorageHelper;
import kd.bos.kdtx.common.util.JsonUtils;

/**
 * 结果复制策略
 *
 */
public class ResultCopyStrategy {

    /**
     * 结果复制策略，按指定类型解析结果
     */
    public static <T extends Serializable> T result(IdempotentProperties idempotentProperties, Class<T> tClass) {
        String result = IdempotentStorageHelper.copySuccessResult(idempotentProperties.getStorageStrategy(),
        idempotentProperties.getDbRoute(), idempotentProperties.getIdempotentKey());
        return JsonUtils.parseJson(result, tClass);
    }

    /**
     * 结果复制策略，返回原始结果字符串
     */
    public static String result(IdempotentProperties idempotentProperties) {
        return IdempotentStorageHelper.copySuccessResult(idempotentProperties.getStorageStrategy(),
                idempotentProperties.getDbRoute(), idempotentProperties.getIdempotentKey());
    }
}
