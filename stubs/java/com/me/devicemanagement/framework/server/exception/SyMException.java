/* Stand-in for the framework's checked error with a numeric code. */
package com.me.devicemanagement.framework.server.exception;

public class SyMException extends Exception {
    private final int errorCode;

    public SyMException(int errorCode, Throwable cause) {
        this(errorCode, cause == null ? null : cause.getMessage(), cause);
    }

    public SyMException(int errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
