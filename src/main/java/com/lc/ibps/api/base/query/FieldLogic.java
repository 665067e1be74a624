/*
 * A group of where clauses joined by one FieldRelation; DefaultFieldLogic implements it.
 */
package com.lc.ibps.api.base.query;

import java.util.List;

/**
 * 条件组
 */
public interface FieldLogic {
	List<WhereClause> getWhereClauses();

	FieldRelation getFieldRelation();
}
