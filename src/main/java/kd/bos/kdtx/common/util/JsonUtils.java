/*
 * Thin fastjson wrappers: one parses JSON into a given class, the other turns a parameter into
 * JSON text.
 */
package kd.bos.kdtx.common.util;

import com.alibaba.fastjson.JSON;

/**
 * JSON工具类
 */
public class JsonUtils {

    /**
     * 将JSON字符串解析为指定类型
     */
    public static <T> T parseJson(String json, Class<T> clazz) {
        return JSON.parseObject(json, clazz);
    }

    /**
     * 参数转JSON字符串; 字符串原样返回
     */
    public static String getParasStr(Object param) {
        // Strings skip serialization, so abc stays abc instead of becoming the quoted "abc".
        if (param instanceof String) {
            return (String) param;
        }
        return JSON.toJSONString(param);
    }
}
