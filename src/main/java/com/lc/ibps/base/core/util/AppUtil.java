/*
 * Stores the Spring context in a static field when the context creates this bean, so static code
 * can look up beans and properties; every lookup needs that to have happened first, and the
 * context set most recently wins.
 */
package com.lc.ibps.base.core.util;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * 应用上下文工具，应用将其注册为bean
 */
public class AppUtil implements ApplicationContextAware {
	/**
	 * Shared by all instances; the tests switch it by calling setApplicationContext on a new
	 * instance.
	 */
	private static ApplicationContext context;

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		context = applicationContext;
	}

	/**
	 * 按类型获取bean，上下文中没有则返回null
	 */
	public static <T> T getBean(Class<T> clazz) {
		return context.getBeanProvider(clazz).getIfAvailable();
	}

	/**
	 * 读取上下文环境中的属性
	 */
	public static <T> T getProperty(String key, Class<T> targetType, T defaultValue) {
		return EnvUtil.getProperty(context.getEnvironment(), key, targetType, defaultValue);
	}
}
