/* Stand-in for the framework's API error: an error code of the framework's own, with its HTTP status. */
package com.me.ems.framework.common.api.utils;

import java.util.Map;

public class APIException extends Exception {
    private static final Map<String, Integer> STATUS = Map.of("IAM0003", 400);

    private final String errorCode;

    public APIException(String errorCode) {
        super(errorCode);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public int getHttpStatus() {
        return STATUS.getOrDefault(errorCode, 500);
    }
}
