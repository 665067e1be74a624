/*
 * String helpers; isBlank treats null and whitespace-only strings as blank.
 */
package com.lc.ibps.base.core.util.string;

/**
 * 字符串工具
 */
public class StringUtil {
	public static boolean isBlank(String str) {
		return str == null || str.trim().isEmpty();
	}

	/**
	 * 拼接各部分的字符串值
	 */
	public static String build(Object... parts) {
		// A null part appends "null", so build("a", null, 1) gives "anull1".
		StringBuilder sb = new StringBuilder();
		for (Object part : parts) {
			sb.append(part);
		}
		return sb.toString();
	}
}
