/*
 * A condition group that is itself a WhereClause, so groups can hold groups and form a tree whose
 * root is held by QueryFilter.
 */
package com.lc.ibps.base.db.model;

import com.lc.ibps.api.base.query.FieldLogic;
import com.lc.ibps.api.base.query.FieldRelation;
import com.lc.ibps.api.base.query.WhereClause;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 条件组，可嵌套条件组
 */
public class DefaultFieldLogic implements FieldLogic, WhereClause {
	private final FieldRelation fieldRelation;
	private final List<WhereClause> whereClauses;

	public DefaultFieldLogic(FieldRelation fieldRelation, WhereClause... whereClauses) {
		this.fieldRelation = fieldRelation;
		// The varargs are copied into a mutable list that getWhereClauses returns directly, so
		// callers can add clauses afterwards.
		this.whereClauses = new ArrayList<>(Arrays.asList(whereClauses));
	}

	@Override
	public List<WhereClause> getWhereClauses() {
		return whereClauses;
	}

	@Override
	public FieldRelation getFieldRelation() {
		return fieldRelation;
	}
}
