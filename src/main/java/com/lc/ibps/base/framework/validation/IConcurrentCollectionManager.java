/*
 * Exposes the RedissonClient that the application registers as a bean.
 */
package com.lc.ibps.base.framework.validation;

import org.redisson.api.RedissonClient;

/**
 * 并发集合管理器，应用将其注册为bean
 */
public interface IConcurrentCollectionManager {
	RedissonClient getRedissonClient();
}
