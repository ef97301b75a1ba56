/*
 * Loads the error-code table once, when the class loads; a missing or unreadable file fails class
 * initialisation. Each property value is split at its first space into a status number and a
 * message.
 */
package com.me.bmp.server.api.common;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.ws.rs.core.Response;

/**
 * An API error: an HTTP status with an i18n key, or an error code whose status and message come
 * from bsp-api-error-codes.properties ("CODE=status message").
 */
public class APIException extends RuntimeException {

    private static final Properties ERROR_CODES = new Properties();

    static {
        try (InputStream in = APIException.class.getResourceAsStream("/bsp-api-error-codes.properties")) {
            ERROR_CODES.load(in);
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private final Response.Status httpStatus;
    private final String errorCode;

    public APIException(Response.Status httpStatus, String errorCode, String i18nKey) {
        super(i18nKey);
        this.httpStatus = httpStatus;
        this.errorCode = errorCode;
    }

    public APIException(String errorCode) {
        // An unknown code falls back to "500 " plus the code, so its message is the code itself;
        // for example, X1=404 Not found gives the message "Not found".
        this(errorCode, ERROR_CODES.getProperty(errorCode, "500 " + errorCode).split(" ", 2)[1]);
    }

    public APIException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
        // Only the number before the first space is used; for example, 404 gives NOT_FOUND, and an
        // unknown code gives 500.
        this.httpStatus = Response.Status.fromStatusCode(Integer.parseInt(ERROR_CODES.getProperty(errorCode, "500").split(" ")[0]));
    }

    public Response.Status getHttpStatus() {
        return httpStatus;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
