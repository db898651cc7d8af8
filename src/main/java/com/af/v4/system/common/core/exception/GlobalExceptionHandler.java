/*
 * Turns the two project exception types, when thrown from Spring web handlers, into R failure
 * bodies, and logs each one at error level first.
 */
package com.af.v4.system.common.core.exception;

import com.af.v4.system.common.core.domain.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * 把业务异常和 Logic 异常以 R 的形式返回给调用方
 */
@RestControllerAdvice
public class GlobalExceptionHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(GlobalExceptionHandler.class);

    @ExceptionHandler(ServiceException.class)
    public R<Object> handleServiceException(ServiceException e) {
        LOGGER.error("业务异常：{}", e.getMessage());
        // Passes the exception's own code through, so the caller sees 500 unless the thrower chose
        // another code.
        return R.fail(e.getCode(), e.getMessage());
    }

    @ExceptionHandler(LogicException.class)
    public R<Object> handleLogicException(LogicException e) {
        // Logs the script stack as well, but the response carries only the message, under R's
        // fixed FAIL code.
        LOGGER.error("Logic运行异常：{}\n{}", e.getMessage(), e.getStack());
        return R.fail(e.getMessage());
    }
}
