/*
 * Answers a duplicate request with a fresh empty object of the asked type, built through its
 * no-argument constructor.
 */
package kd.bos.kdtx.common.idemponent.concurrent;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/**
 * 快速返回策略
 */
public class QuickReturnStrategy {

    /**
     * 快速返回指定类型的空对象(无参构造)
     */
    public static <T> T result(Class<T> tClass) {
        try {
            return tClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            // Abstract types, types lacking a no-argument constructor and inaccessible
            // constructors all end here, wrapped under the KDTX error code.
            throw new KDException(e, new ErrorCode("KDTX", "cannot create " + tClass.getName()));
        }
    }
}
