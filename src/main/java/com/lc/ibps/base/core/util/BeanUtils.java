/*
 * Emptiness check for any object: only null and empty collections count, so an empty string or an
 * empty map does not.
 */
package com.lc.ibps.base.core.util;

import java.util.Collection;

/**
 * 对象工具
 */
public class BeanUtils {
	/**
	 * null与空集合为空
	 */
	public static boolean isEmpty(Object o) {
		return o == null || (o instanceof Collection && ((Collection<?>) o).isEmpty());
	}
}
