/*
 * Reads a typed property from a Spring Environment and returns the default when the key is absent.
 */
package com.lc.ibps.base.core.util;

import org.springframework.core.env.Environment;

/**
 * 环境属性工具
 */
public class EnvUtil {
	public static <T> T getProperty(Environment env, String key, Class<T> targetType, T defaultValue) {
		return env.getProperty(key, targetType, defaultValue);
	}
}
