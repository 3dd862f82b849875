/*
 * Unchecked exception raised when a record is saved for a key that another request still holds.
 */
package kd.bos.kdtx.common.idemponent.exception;

/**
 * 幂等Key冲突: 该Key已被其他请求占用
 */
public class IdemKeyConflictException extends RuntimeException {

    public IdemKeyConflictException(String message) {
        super(message);
    }
}
