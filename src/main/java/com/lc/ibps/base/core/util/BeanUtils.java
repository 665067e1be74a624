package com.lc.ibps.base.core.util;

import java.util.Collection;
import java.util.Map;

/**
 * 对象工具
 */
public class BeanUtils {
	/**
	 * null、空字符串、空集合与空Map为空
	 */
	public static boolean isEmpty(Object o) {
		if (o == null) {
			return true;
		}
		if (o instanceof CharSequence) {
			return ((CharSequence) o).length() == 0;
		}
		if (o instanceof Collection) {
			return ((Collection<?>) o).isEmpty();
		}
		if (o instanceof Map) {
			return ((Map<?, ?>) o).isEmpty();
		}
		return false;
	}
}
