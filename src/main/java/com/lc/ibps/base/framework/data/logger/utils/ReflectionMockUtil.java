/*
 * Builds a sample instance of a class by reflection: mock fills each writable field it can with a
 * fixed value from sample, and fills the String ID field with a random UUID.
 */
package com.lc.ibps.base.framework.data.logger.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.Date;
import java.util.UUID;

/**
 * 模拟对象
 */
public class ReflectionMockUtil {
	/**
	 * 以无参构造创建对象，每个字段（含父类字段）设为其类型的示例值，ID字段设为新ID
	 * @param clazz 类
	 * @param idAttribute ID字段
	 */
	public static Object mock(Class<?> clazz, String idAttribute) throws ReflectiveOperationException {
		Object object = clazz.getDeclaredConstructor().newInstance();
		// Walks from the class up through its superclasses and stops before Object, so inherited
		// private fields are filled too.
		for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				// Final fields keep the values the constructor gave them, and static fields belong
				// to the class rather than to the object, so neither is touched.
				if (Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers())) {
					continue;
				}
				field.setAccessible(true);
				// An ID field of another type gets its ordinary sample, so a Long id becomes 1L.
				boolean isId = field.getName().equals(idAttribute) && field.getType() == String.class;
				Object value = isId ? UUID.randomUUID().toString() : sample(field.getType());
				// Types that sample does not know, such as List or char, keep whatever the
				// constructor left in them.
				if (value != null) {
					field.set(object, value);
				}
			}
		}
		return object;
	}

	private static Object sample(Class<?> type) {
		if (type == String.class) {
			return "mock";
		}
		if (type == Integer.class || type == int.class) {
			return 1;
		}
		if (type == Long.class || type == long.class) {
			return 1L;
		}
		if (type == Double.class || type == double.class) {
			return 1D;
		}
		if (type == Float.class || type == float.class) {
			return 1F;
		}
		if (type == Boolean.class || type == boolean.class) {
			return Boolean.TRUE;
		}
		if (type == BigDecimal.class) {
			return BigDecimal.ONE;
		}
		if (type == Date.class) {
			return new Date();
		}
		return null;
	}
}
