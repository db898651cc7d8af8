/*
 * Runtime exception that carries a script call stack as text beside its message;
 * GlobalExceptionHandler logs that stack.
 */
package com.af.v4.system.common.core.exception;

/**
 * Logic 运行异常，带有脚本的调用栈
 */
public class LogicException extends RuntimeException {

    private final String stack;

    public LogicException(String message, String stack) {
        super(message);
        this.stack = stack;
    }

    public String getStack() {
        return stack;
    }
}
