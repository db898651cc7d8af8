/*
 * Wraps one Redisson client, connected to a single Redis server, for simple key-value buckets and
 * named distributed locks. The client is created in the constructor and shut down when the
 * container destroys the bean. Both lock methods take the prefixed lock, run the supplier, and
 * release the lock through the shared runAndUnlock step.
 */
package com.af.v4.system.common.redis;

import com.af.v4.system.common.redis.exception.LockTimeoutException;

import jakarta.annotation.PreDestroy;

import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.redisson.Redisson;
import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Redis 读写与分布式锁（Redisson）
 */
@Service
public class RedisService {

    /**
     * 锁的 key 加前缀，不与同名的缓存值共用一个 key
     */
    private static final String LOCK_PREFIX = "Lock@";

    private final RedissonClient client;

    public RedisService(@Value("${af.redis.address}") String address) {
        Config config = new Config();
        config.useSingleServer().setAddress(address);
        this.client = Redisson.create(config);
    }

    @PreDestroy
    public void shutdown() {
        client.shutdown();
    }

    public <T> T get(String key) {
        // Returns null for a missing or expired key. The cast to T is unchecked, so a wrong type
        // fails at the caller's assignment.
        return client.<T>getBucket(key).get();
    }

    public void set(String key, Object value) {
        client.getBucket(key).set(value);
    }

    public void set(String key, Object value, long seconds) {
        // The value expires after the given number of seconds.
        client.getBucket(key).set(value, Duration.ofSeconds(seconds));
    }

    /**
     * 在 wait 秒内获取锁后执行，锁最长持有 lease 秒
     *
     * @throws LockTimeoutException 等待超时
     */
    public <T> T lock(String key, long wait, long lease, Supplier<T> supplier) {
        RLock lock = client.getLock(LOCK_PREFIX + key);
        try {
            // wait and lease are both in seconds. With a positive lease, Redis frees the lock
            // after that time even if the supplier is still running.
            if (!lock.tryLock(wait, lease, TimeUnit.SECONDS)) {
                throw new LockTimeoutException(key);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag, then reports the failure as a timeout.
            Thread.currentThread().interrupt();
            throw new LockTimeoutException(key);
        }
        return runAndUnlock(lock, supplier);
    }

    /**
     * 一直等到获取锁后执行
     */
    public <T> T syncLock(String key, Supplier<T> supplier) {
        RLock lock = client.getLock(LOCK_PREFIX + key);
        // Blocks with no time limit. Without a lease, Redisson's watchdog keeps renewing the lock
        // while this client holds it.
        lock.lock();
        return runAndUnlock(lock, supplier);
    }

    private static <T> T runAndUnlock(RLock lock, Supplier<T> supplier) {
        try {
            return supplier.get();
        } finally {
            // Checked because the lease may already have expired. Unlocking a lock this thread
            // does not hold would throw IllegalMonitorStateException.
            if (lock.isHeldByCurrentThread()) {
                lock.unlock();
            }
        }
    }
}
