/*
 * Unchecked failure raised when a Redis lock could not be taken in time.
 */
package com.af.v4.system.common.redis.exception;

/**
 * 在等待时间内没有拿到锁
 */
public class LockTimeoutException extends RuntimeException {

    public LockTimeoutException(String key) {
        super("获取锁超时：" + key);
    }
}
