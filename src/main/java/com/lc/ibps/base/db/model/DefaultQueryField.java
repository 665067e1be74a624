/*
 * One leaf condition: a field, an operator, a value and the leaf's own FieldRelation, placed
 * inside a DefaultFieldLogic group.
 */
package com.lc.ibps.base.db.model;

import com.lc.ibps.api.base.query.FieldRelation;
import com.lc.ibps.api.base.query.QueryOP;
import com.lc.ibps.api.base.query.WhereClause;

/**
 * 字段条件
 */
public class DefaultQueryField implements WhereClause {
	private final String field;
	private final QueryOP compare;
	/**
	 * The query tests pass a list for IN, NOTIN and BETWEEN; BETWEEN with a value that is not a
	 * list makes transfer throw IllegalArgumentException.
	 */
	private final Object value;
	private final FieldRelation fieldRelation;

	public DefaultQueryField(String field, QueryOP compare, Object value, FieldRelation fieldRelation) {
		this.field = field;
		this.compare = compare;
		this.value = value;
		this.fieldRelation = fieldRelation;
	}

	public String getField() {
		return field;
	}

	public QueryOP getCompare() {
		return compare;
	}

	/**
	 * 比较的值；无值的操作符（如 IS_NULL）为空字符串
	 */
	public Object getRealValue() {
		return value == null ? "" : value;
	}

	public FieldRelation getFieldRelation() {
		return fieldRelation;
	}
}
