/*
 * Runnable demonstration: it starts the embedded node, bulk-writes three employee maps keyed by
 * id, turns a QueryFilter for department dev into a search request, and prints the matching maps
 * and their total before it stops the node.
 */
package com.lc.ibps.elasticsearch;

import com.lc.ibps.api.base.query.Direction;
import com.lc.ibps.api.base.query.FieldRelation;
import com.lc.ibps.api.base.query.FieldSort;
import com.lc.ibps.api.base.query.Page;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.api.base.query.QueryOP;
import com.lc.ibps.base.db.model.DefaultFieldLogic;
import com.lc.ibps.base.db.model.DefaultQueryField;
import com.lc.ibps.base.framework.page.PageList;
import com.lc.ibps.elasticsearch.model.IbpsSearchRequest;
import com.lc.ibps.elasticsearch.utils.ElasticsearchQueryUtil;
import com.lc.ibps.elasticsearch.utils.ElasticsearchUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.elasticsearch.action.admin.indices.refresh.RefreshRequest;
import org.elasticsearch.client.RequestOptions;

/**
 * Writes three employees, selects those of one department with a QueryFilter, prints the rows
 * and their total.
 */
public class Example {
	public static void main(String[] args) throws Exception {
		EmbeddedElasticsearch.start();
		try {
			List<Map<String, Object>> employees = Arrays.asList(employee("1", "张三", "dev"),
					employee("2", "李四", "sales"), employee("3", "王五", "dev"));
			// Each settings entry maps a stored field name to the path read from the row; here
			// every field keeps its own name.
			Map<String, String> settings = new HashMap<>();
			settings.put("id", "id");
			settings.put("name", "name");
			settings.put("dept", "dept");
			ElasticsearchUtil.writeDatasToElasticsearch("example_employee", null, "id", employees, settings);
			// Written documents become searchable only after a refresh, so without it the search
			// may find nothing.
			ElasticsearchUtil.client().indices().refresh(new RefreshRequest("example_employee"), RequestOptions.DEFAULT);

			QueryFilter filter = new QueryFilter();
			filter.setFieldLogic(new DefaultFieldLogic(FieldRelation.AND,
					new DefaultQueryField("dept", QueryOP.EQUAL, "dev", FieldRelation.AND)));
			filter.setFieldSortList(Collections.singletonList(new FieldSort("id", Direction.ASC)));
			filter.setPage(new Page(1, 10));
			// true is the flag the tests use for indices with dynamic text fields, which this
			// index gets; the expected output is employees 1 and 3, then total: 2.
			IbpsSearchRequest request = ElasticsearchQueryUtil.transfer(new String[] {"example_employee"}, null, filter, true);
			PageList<Map<String, Object>> rows = (PageList<Map<String, Object>>) ElasticsearchUtil.searchForMapsByIbps(request);
			rows.forEach(System.out::println);
			System.out.println("total: " + rows.getPageResult().getTotalCount());
		} finally {
			// Stopping in finally closes the node even when a step fails.
			EmbeddedElasticsearch.stop();
		}
	}

	/**
	 * Builds one employee row with the three fields that the settings name.
	 */
	private static Map<String, Object> employee(String id, String name, String dept) {
		Map<String, Object> employee = new HashMap<>();
		employee.put("id", id);
		employee.put("name", name);
		employee.put("dept", dept);
		return employee;
	}
}
