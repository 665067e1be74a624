/*
 * Mutable paging outcome: page number, page size and total matching rows. In the query tests, page
 * 2 of size 1 over three documents reports 2, 1 and 3.
 */
package com.lc.ibps.base.framework.page;

/**
 * 分页结果
 */
public class PageResult {
	private int page;
	private int limit;
	private int totalCount;

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public int getLimit() {
		return limit;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	public int getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}
}
