/*
 * Builds IdempotentProperties with default settings: a one-hour lifetime, a DBRoute from the given
 * router name, a serializer that turns results into JSON text, and a deserializer that hands the
 * stored text back as the result. The key is either supplied by the caller or taken from a SHA-256
 * digest of the method name plus the filtered JSON of the parameters.
 */
package kd.bos.kdtx.common.idemponent.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.PropertyPreFilter;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import kd.bos.db.DBRoute;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.kdtx.common.idemponent.properties.IdempotentDeSerializer;
import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;
import kd.bos.kdtx.common.idemponent.properties.IdempotentSerializer;
import kd.bos.kdtx.common.util.JsonUtils;

/**
 * 幂等参数默认生成器 <br>
 * 默认幂等Key 为 全方法名  {@literal +} 参数JSON值 的SHA-256摘要，有效时长1小时
 *
 */
public class DefaultIdempotentPropertiesHelper {

    /**
     * 默认生成器 <br/>
     */
    public static <T> IdempotentProperties<T> generate(String fullMethodName, Object param, String dbRouter) {
        // Properties named userName, userId, orgId or requestId are left out, so calls that differ
        // only in them share a key, e.g. "a.B.c" with {"id":1,"userId":7} gives "a.B.c#{"id":1}"
        // before hashing.
        String keyStr = fullMethodName + "#" + JSON.toJSONString(param, new ParamPropertyPreFilter());
        // 结果序列化器
        IdempotentSerializer<T> serializer = JsonUtils::getParasStr;
        // 结果反序列化器
        IdempotentDeSerializer<T> deSerializer = data -> (T) data;
        // 3600000 ms is one hour, and hashing the key string keeps its length fixed whatever the
        // size of the parameters.
        return getIdempotentProperties(serializer, deSerializer, encode(keyStr), 3600000, dbRouter);
    }


    /**
     * Uses the caller's key unchanged, without hashing; as in the other overload, the deserializer
     * does an unchecked cast of the stored text, so T is received as that string.
     */
    public static <T> IdempotentProperties<T> generate(String idempotentKey, String dbRouter) {
        // 结果序列化器
        IdempotentSerializer<T> serializer = JsonUtils::getParasStr;
        // 结果反序列化器
        IdempotentDeSerializer<T> deSerializer = data -> (T) data;

        return getIdempotentProperties(serializer, deSerializer, idempotentKey, 3600000, dbRouter);
    }


    private static String encode(String message) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");

            digest.update(message.getBytes(StandardCharsets.UTF_8));
            byte[] computation = digest.digest();

            // The 32-byte SHA-256 digest becomes a 44-character Base64 string.
            return Base64.getEncoder().encodeToString(computation);
        } catch (NoSuchAlgorithmException e) {
            throw new KDException(e,
                    new ErrorCode("", String.format("IM-SHA256Base64Util:[%s] args:[%s]", e.getMessage(), message)));
        }
    }

    private static <T> IdempotentProperties<T> getIdempotentProperties(IdempotentSerializer<T> serializer,
                                                                       IdempotentDeSerializer<T> deSerializer, String idempotentKey, long alivedTime, String dbRouter) {
        IdempotentProperties<T> idemProp = new IdempotentProperties<>(serializer, deSerializer);
        idemProp.setIdempotentKey(idempotentKey);
        idemProp.setAlivedTime(alivedTime);
        idemProp.setDbRoute(new DBRoute(dbRouter));
        return idemProp;
    }

    static class ParamPropertyPreFilter implements PropertyPreFilter {
        /**
         * Returning false drops a property from the JSON, and names are compared ignoring case, so
         * USERID is dropped as well.
         */
        @Override
        public boolean apply(JSONSerializer serializer, Object source, String name) {
            // 过滤userName字段
            if (name.equalsIgnoreCase("userName")) {
                return false;
            }
            // 过滤userId字段
            if (name.equalsIgnoreCase("userId")) {
                return false;
            }
            // 过滤orgId字段
            if (name.equalsIgnoreCase("orgId")) {
                return false;
            }
            // 过滤requestId字段
            return !name.equalsIgnoreCase("requestId");
        }

    }

}
