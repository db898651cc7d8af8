/*
 * Runtime exception with a caller-facing error code, which GlobalExceptionHandler copies into the
 * R response.
 */
package com.af.v4.system.common.core.exception;

/**
 * 业务异常，code 为返回给调用方的错误码
 */
public class ServiceException extends RuntimeException {

    private final int code;

    public ServiceException(String message) {
        // The default code equals R.FAIL.
        this(message, 500);
    }

    public ServiceException(String message, int code) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
