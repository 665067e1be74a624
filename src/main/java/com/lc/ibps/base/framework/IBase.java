package com.lc.ibps.base.framework;

/**
 * 实体基础接口，由应用的实体实现
 * @param <PK> 主键类型
 * @param <T> 实体类型
 */
public interface IBase<PK, T> {
	/**
	 * 实体写入的Elasticsearch索引
	 */
	String getElasticsearchIndex();
}
