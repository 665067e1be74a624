/*
 * Pairs a search request with the PageResult that describes its paging; in the tests, searching
 * with it returns a PageList whose page result holds the total hit count.
 */
package com.lc.ibps.elasticsearch.model;

import com.lc.ibps.base.framework.page.PageResult;

import org.elasticsearch.action.search.SearchRequest;

/**
 * 搜索请求及其分页结果
 */
public class IbpsSearchRequest {
	private final SearchRequest request;
	private final PageResult pageResult;

	public IbpsSearchRequest(SearchRequest request, PageResult pageResult) {
		this.request = request;
		this.pageResult = pageResult;
	}

	public SearchRequest getRequest() {
		return request;
	}

	public PageResult getPageResult() {
		return pageResult;
	}
}
