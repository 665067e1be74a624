/*
 * Immutable pair of a field name and a Direction; QueryFilter holds a list of them, and earlier
 * entries sort first.
 */
package com.lc.ibps.api.base.query;

/**
 * 排序字段
 */
public class FieldSort {
	private final String field;
	private final Direction direction;

	public FieldSort(String field, Direction direction) {
		this.field = field;
		this.direction = direction;
	}

	public String getField() {
		return field;
	}

	public Direction getDirection() {
		return direction;
	}
}
