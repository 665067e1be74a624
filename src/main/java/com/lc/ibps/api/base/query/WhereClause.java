package com.lc.ibps.api.base.query;

/**
 * 查询条件：单个字段条件或条件组
 */
public interface WhereClause {
}
