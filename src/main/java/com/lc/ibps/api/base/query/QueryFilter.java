/*
 * Mutable holder of everything a query asks for: a FieldLogic condition tree, the sort order, the
 * fields to return, the fields to group by and a Page. Every part starts null and is set on its
 * own; the tests pass the filter to ElasticsearchQueryUtil.transfer, which builds a search request
 * from it.
 */
package com.lc.ibps.api.base.query;

import java.util.List;

/**
 * 查询过滤器：条件、排序、返回字段、分组与分页
 */
public class QueryFilter {
	private Page page;
	private List<FieldSort> fieldSortList;
	private FieldLogic fieldLogic;
	private List<String> fieldFetchList;
	private List<String> fieldGroupList;

	public Page getPage() {
		return page;
	}

	public void setPage(Page page) {
		this.page = page;
	}

	public List<FieldSort> getFieldSortList() {
		return fieldSortList;
	}

	public void setFieldSortList(List<FieldSort> fieldSortList) {
		this.fieldSortList = fieldSortList;
	}

	public FieldLogic getFieldLogic() {
		return fieldLogic;
	}

	public void setFieldLogic(FieldLogic fieldLogic) {
		this.fieldLogic = fieldLogic;
	}

	public List<String> getFieldFetchList() {
		return fieldFetchList;
	}

	public void setFieldFetchList(List<String> fieldFetchList) {
		this.fieldFetchList = fieldFetchList;
	}

	/**
	 * Needs a fetch list to have been set; an empty list gives an empty array.
	 */
	public String[] toFieldFetchArray() {
		return fieldFetchList.toArray(new String[0]);
	}

	public List<String> getFieldGroupList() {
		return fieldGroupList;
	}

	public void setFieldGroupList(List<String> fieldGroupList) {
		this.fieldGroupList = fieldGroupList;
	}
}
