/*
 * Unchecked wrapper whose cause is the exception raised while idempotent handling is redone.
 */
package kd.bos.kdtx.common.idemponent.exception;

/**
 * 重新进行幂等处理时发生的异常
 */
public class RetryIdempotentException extends RuntimeException {

    public RetryIdempotentException(Exception cause) {
        super(cause);
    }
}
