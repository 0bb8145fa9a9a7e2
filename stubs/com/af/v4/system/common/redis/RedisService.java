package com.af.v4.system.common.redis;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.springframework.stereotype.Component;

/**
 * 替身：平台 redis 模块的缓存服务，数据保存在本进程内
 */
@Component
public class RedisService {

    private final Map<String, Object> cache = new ConcurrentHashMap<>();

    private final Map<String, Object> locks = new ConcurrentHashMap<>();

    public Object get(String key) {
        return cache.get(key);
    }

    public void set(String key, Object value) {
        cache.put(key, value);
    }

    public void delete(String key) {
        cache.remove(key);
    }

    /**
     * 在该 key 的锁内执行，返回其结果
     */
    public <T> T lock(String key, Supplier<T> supplier) {
        synchronized (locks.computeIfAbsent(key, k -> new Object())) {
            return supplier.get();
        }
    }

    /**
     * 在该 key 的锁内执行
     */
    public void lock(String key, Runnable runnable) {
        lock(key, () -> {
            runnable.run();
            return null;
        });
    }
}
