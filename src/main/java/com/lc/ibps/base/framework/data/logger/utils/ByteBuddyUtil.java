/*
 * Generates subclasses at run time with Byte Buddy.
 */
package com.lc.ibps.base.framework.data.logger.utils;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.dynamic.loading.ClassLoadingStrategy;

/**
 * 运行时动态生成类
 */
public class ByteBuddyUtil {
	/**
	 * 生成实体类的子类，继承其字段、getter与@Document注解
	 */
	public static Class<?> createElasticsearchDynamicSubPoClass(Class<?> clazz) {
		// Each call defines a new class in its own child loader of the entity's loader (the
		// WRAPPER strategy), so repeated calls give distinct classes.
		return new ByteBuddy()
				.subclass(clazz)
				.make()
				.load(clazz.getClassLoader(), ClassLoadingStrategy.Default.WRAPPER)
				.getLoaded();
	}
}
