/*
 * Backs the quick-exception concurrency policy: its generic result never returns and always throws
 * a KDException for the duplicate request.
 */
package kd.bos.kdtx.common.idemponent.concurrent;

import kd.bos.exception.KDException;

/**
 * 快速异常策略
 */
public class QuickExceptionStrategy {

    /**
     * 相同请求正在执行, 直接抛出异常
     */
    public static <T> T result() {
        throw new KDException("The same request is being executed.");
    }
}
