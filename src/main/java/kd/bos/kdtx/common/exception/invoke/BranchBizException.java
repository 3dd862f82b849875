/*
 * Exception that wraps a branch's original business failure, with static helpers that find such a
 * wrapper in a cause chain and return the wrapped failure's stack trace, capped at 999 characters.
 */
package kd.bos.kdtx.common.exception.invoke;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.util.ExceptionUtils;

/**
 * 用于分支事务的特殊异常，存储分支原始业务异常。
 */
public class BranchBizException extends KDException {
    private static final ErrorCode errorCode = new ErrorCode("KDTX", "KDTX Branch Invoke Biz Exception");

    private String message;

    public BranchBizException(String msg, Throwable cause) {
        super(errorCode, msg, cause);
        message = msg;
    }

    @Override
    public String getMessage() {
        return this.message;
    }

    public static String extractBizExceptionStack(Exception e) {
        Throwable throwable = getBizException(e);
        // If a wrapper is found, its cause (the original business exception) is rendered,
        // otherwise e itself is; a 1500-character stack keeps only its first 999 characters.
        Throwable target = throwable == null ? e : throwable.getCause();
        String stack = ExceptionUtils.getExceptionStackTraceMessage(target);
        if (stack.length() >= 999) {
            stack = stack.substring(0, 999);
        }
        return stack;
    }

    /**
     * Recurses down the cause chain and returns the first BranchBizException it meets, or null
     * when the chain ends without one.
     */
    public static Throwable getBizException(Throwable e) {
        if (e instanceof BranchBizException) {
            return e;
        }
        Throwable cause = e.getCause();
        // 沿cause链继续查找BranchBizException
        if (cause != null && !(cause instanceof BranchBizException)) {
            return getBizException(cause);
        }
        return cause;
    }
}
