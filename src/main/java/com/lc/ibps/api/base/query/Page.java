/*
 * Immutable page number and size that QueryFilter carries; getStartIndex turns them into a
 * zero-based offset.
 */
package com.lc.ibps.api.base.query;

/**
 * 分页，页码从1开始
 */
public class Page {
	private final int pageNo;
	private final int pageSize;

	public Page(int pageNo, int pageSize) {
		this.pageNo = pageNo;
		this.pageSize = pageSize;
	}

	public int getPageNo() {
		return pageNo;
	}

	public int getPageSize() {
		return pageSize;
	}

	/**
	 * Example: page 3 of size 10 starts at offset (3 - 1) * 10 = 20.
	 */
	public int getStartIndex() {
		return (pageNo - 1) * pageSize;
	}
}
