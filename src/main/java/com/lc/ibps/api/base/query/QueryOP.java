/*
 * Operators for one field condition, each with a text form given by op().
 */
package com.lc.ibps.api.base.query;

/**
 * 查询操作符
 */
public enum QueryOP {
	IN("in"),
	NOTIN("not in"),
	NOT_EQUAL("!="),
	EQUAL("="),
	LESS("<"),
	LESS_EQUAL("<="),
	GREAT(">"),
	GREAT_EQUAL(">="),
	/**
	 * In the query tests, LEFT_LIKE matches values ending with the given text and RIGHT_LIKE
	 * matches values starting with it.
	 */
	LEFT_LIKE("left like"),
	RIGHT_LIKE("right like"),
	LIKE("like"),
	NOTLIKE("not like"),
	IS_EMPTY("is empty"),
	NOTEMPTY("is not empty"),
	NOTNULL("is not null"),
	IS_NULL("is null"),
	BETWEEN("between");

	private final String op;

	QueryOP(String op) {
		this.op = op;
	}

	public String op() {
		return op;
	}
}
