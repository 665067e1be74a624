/*
 * JSON conversion through one shared ObjectMapper; Jackson's checked processing errors are
 * rethrown wrapped in BaseException with code 0.
 */
package com.lc.ibps.base.core.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lc.ibps.base.core.exception.BaseException;

/**
 * JSON工具
 */
public class JacksonUtil {
	private static final ObjectMapper MAPPER = new ObjectMapper();

	public static String toJsonString(Object object) {
		try {
			return MAPPER.writeValueAsString(object);
		} catch (JsonProcessingException e) {
			throw new BaseException(e);
		}
	}

	/**
	 * 按点分隔的路径（如 id、dept.name）取值，转为String、Number、Boolean、Map或List，不存在则返回null
	 */
	public static Object get(String json, String path) {
		try {
			JsonNode node = MAPPER.readTree(json);
			// A missing step yields a missing node, and later steps stay missing, so for
			// {"dept":{"name":"dev"}} the path dept.name gives "dev" while dept.code.x gives null.
			for (String name : path.split("\\.")) {
				node = node.path(name);
			}
			return node.isMissingNode() || node.isNull() ? null : MAPPER.treeToValue(node, Object.class);
		} catch (JsonProcessingException e) {
			throw new BaseException(e);
		}
	}
}
