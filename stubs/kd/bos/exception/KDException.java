// Stand-in for the hosting platform's class of this name: only the members this library calls.
package kd.bos.exception;

public class KDException extends RuntimeException {

    public KDException(String message) {
        super(message);
    }

    public KDException(ErrorCode errorCode, String message, Throwable cause) {
        super(message, cause);
    }

    public KDException(Throwable cause, ErrorCode errorCode) {
        super(errorCode.getMessage(), cause);
    }
}
