/*
 * Checks that the requests ElasticsearchQueryUtil.transfer builds from a QueryFilter find the
 * expected documents for every operator, nested groups, sorting, fetched fields with paging, and
 * grouping. Hits are compared as their codes joined by commas in code order, and most checks run
 * on both indices, so text and keyword mappings must agree.
 */
package com.lc.ibps.elasticsearch.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lc.ibps.api.base.query.Direction;
import com.lc.ibps.api.base.query.FieldLogic;
import com.lc.ibps.api.base.query.FieldRelation;
import com.lc.ibps.api.base.query.FieldSort;
import com.lc.ibps.api.base.query.Page;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.api.base.query.QueryOP;
import com.lc.ibps.base.db.model.DefaultFieldLogic;
import com.lc.ibps.base.db.model.DefaultQueryField;
import com.lc.ibps.base.framework.page.PageList;
import com.lc.ibps.base.framework.page.PageResult;
import com.lc.ibps.elasticsearch.EmbeddedElasticsearch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.elasticsearch.action.admin.indices.refresh.RefreshRequest;
import org.elasticsearch.client.RequestOptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.data.elasticsearch.annotations.Document;
import org.springframework.data.elasticsearch.annotations.Field;
import org.springframework.data.elasticsearch.annotations.FieldType;

/**
 * Runs each request that transfer makes against the node, on three documents written twice: into
 * an index with dynamic text fields (isNeedKeyword true) and into one whose strings are keywords
 * (isNeedKeyword false).
 */
class ElasticsearchQueryUtilTest {
	/**
	 * Created by the first write, so its strings get dynamic mapping: text with a keyword
	 * subfield.
	 */
	private static final String TEXT = "query_text";
	/**
	 * Created from KeywordDoc before the write, so its strings are keyword fields and age is an
	 * integer.
	 */
	private static final String KEYWORD = "query_keyword";

	@Document(indexName = KEYWORD)
	public static class KeywordDoc {
		@Field(type = FieldType.Keyword)
		private String code;
		@Field(type = FieldType.Keyword)
		private String name;
		@Field(type = FieldType.Keyword)
		private String dept;
		@Field(type = FieldType.Integer)
		private Integer age;
		@Field(type = FieldType.Keyword)
		private String remark;
	}

	@BeforeAll
	static void write() throws Exception {
		EmbeddedElasticsearch.start();
		ElasticsearchUtil.createIndex(KEYWORD, KeywordDoc.class);
		// Document 1 has an empty remark and document 3 a null one, which the empty and null
		// operators tell apart.
		List<Map<String, Object>> docs = Arrays.asList(doc("1", "alpha", "sales", 20, ""), doc("2", "beta", "dev", 30, "x"),
				doc("3", "gamma", "dev", 40, null));
		Map<String, String> settings = new HashMap<>();
		// Each field is stored under its own name, and code is also the document ID.
		for (String field : docs.get(0).keySet()) {
			settings.put(field, field);
		}
		for (String index : new String[] {TEXT, KEYWORD}) {
			ElasticsearchUtil.writeDatasToElasticsearch(index, null, "code", docs, settings);
			// The refresh makes the documents visible to search before any test runs.
			ElasticsearchUtil.client().indices().refresh(new RefreshRequest(index), RequestOptions.DEFAULT);
		}
	}

	@Test
	void everyOperatorInAndAndOrLeaves() {
		// Each row holds the operator, the field, the value and the expected codes, for documents
		// 1 alpha/sales/20/"", 2 beta/dev/30/x and 3 gamma/dev/40/null.
		Object[][] cases = {
				{QueryOP.IN, "name", Arrays.asList("alpha", "beta"), "1,2"},
				{QueryOP.NOTIN, "name", Arrays.asList("alpha", "beta"), "3"},
				{QueryOP.EQUAL, "dept", "dev", "2,3"},
				{QueryOP.NOT_EQUAL, "dept", "dev", "1"},
				{QueryOP.LESS, "age", 30, "1"},
				{QueryOP.LESS_EQUAL, "age", 30, "1,2"},
				{QueryOP.GREAT, "age", 30, "3"},
				{QueryOP.GREAT_EQUAL, "age", 30, "2,3"},
				{QueryOP.LEFT_LIKE, "name", "ta", "2"},
				{QueryOP.RIGHT_LIKE, "name", "ga", "3"},
				{QueryOP.LIKE, "name", "lph", "1"},
				{QueryOP.NOTLIKE, "name", "alpha", "2,3"},
				{QueryOP.IS_EMPTY, "remark", null, "1"},
				{QueryOP.NOTEMPTY, "remark", null, "2,3"},
				{QueryOP.NOTNULL, "remark", null, "1,2"},
				{QueryOP.IS_NULL, "remark", null, "3"},
				{QueryOP.BETWEEN, "AGE", Arrays.asList(25, 40), "2,3"}};
		// Traces: "ta" ends only beta and "ga" starts only gamma; IS_EMPTY matches only the empty
		// string while NOTEMPTY also takes the null remark; NOTNULL counts "" as present; BETWEEN
		// 25 to 40 includes 40 and finds the upper-case field AGE as age.
		for (Object[] c : cases) {
			// A lone leaf must give the same hits with either relation.
			for (FieldRelation relation : new FieldRelation[] {FieldRelation.AND, FieldRelation.OR}) {
				QueryFilter filter = filter(new DefaultFieldLogic(FieldRelation.AND,
						new DefaultQueryField((String) c[1], (QueryOP) c[0], c[2], relation)));
				assertEquals(c[3], codes(TEXT, filter, true), c[0] + " " + relation);
				assertEquals(c[3], codes(KEYWORD, filter, false), c[0] + " " + relation + " without keyword");
			}
		}
		// BETWEEN needs a list of bounds; a plain string makes transfer throw
		// IllegalArgumentException.
		QueryFilter notAList = filter(new DefaultFieldLogic(FieldRelation.AND,
				new DefaultQueryField("age", QueryOP.BETWEEN, "25", FieldRelation.AND)));
		assertThrows(IllegalArgumentException.class, () -> ElasticsearchQueryUtil.transfer(new String[] {TEXT}, null, notAList, true));
	}

	@Test
	void groupsNestWithAndOrNot() {
		DefaultQueryField alpha = new DefaultQueryField("name", QueryOP.EQUAL, "alpha", FieldRelation.AND);
		DefaultQueryField gamma = new DefaultQueryField("name", QueryOP.EQUAL, "gamma", FieldRelation.AND);
		DefaultQueryField dev = new DefaultQueryField("dept", QueryOP.EQUAL, "dev", FieldRelation.AND);
		// OR takes the union (1 and 3); NOT keeps the documents that match none of its clauses, so
		// NOT dev leaves the sales document 1.
		assertEquals("1,3", codes(TEXT, filter(new DefaultFieldLogic(FieldRelation.OR, alpha, gamma)), true));
		assertEquals("1", codes(TEXT, filter(new DefaultFieldLogic(FieldRelation.NOT, dev)), true));
		// dev gives 2 and 3, and NOT gamma removes 3, which leaves 2.
		assertEquals("2", codes(TEXT, filter(new DefaultFieldLogic(FieldRelation.AND, dev,
				new DefaultFieldLogic(FieldRelation.NOT, gamma))), true));
		// A group nested in an AND group counts as one clause of it.
		assertEquals("1,3", codes(TEXT, filter(new DefaultFieldLogic(FieldRelation.AND,
				new DefaultFieldLogic(FieldRelation.OR, alpha, gamma))), true));
		// Leaf relations OR and AND under an OR group still give the union of gamma (3) and
		// not-dev (1).
		assertEquals("1,3", codes(TEXT, filter(new DefaultFieldLogic(FieldRelation.OR,
				new DefaultQueryField("name", QueryOP.EQUAL, "gamma", FieldRelation.OR),
				new DefaultQueryField("dept", QueryOP.NOT_EQUAL, "dev", FieldRelation.AND))), true));
	}

	@Test
	void sortsUseTheKeywordFieldForStringsOnly() {
		QueryFilter byName = new QueryFilter();
		// The upper-case field name still sorts by name, and descending order gives gamma, beta,
		// alpha.
		byName.setFieldSortList(Collections.singletonList(new FieldSort("NAME", Direction.DESC)));
		// A text field cannot be sorted without fielddata, so on the text index this sort has to
		// go to the keyword subfield.
		assertEquals("3,2,1", codes(TEXT, byName, null, true));
		assertEquals("3,2,1", codes(KEYWORD, byName, null, false));

		QueryFilter byDeptAndAge = new QueryFilter();
		byDeptAndAge.setFieldSortList(Arrays.asList(new FieldSort("dept", Direction.ASC), new FieldSort("age", Direction.DESC)));
		// The type map marks age as numeric, so it takes no keyword field: dev comes first with 40
		// before 30 (documents 3 and 2), then the sales document 1.
		assertEquals("3,2,1", codes(TEXT, byDeptAndAge, Collections.singletonMap("age", "int"), true));
	}

	@Test
	void fetchedFieldsAndPage() {
		QueryFilter filter = new QueryFilter();
		filter.setFieldSortList(Collections.singletonList(new FieldSort("code", Direction.ASC)));
		filter.setFieldFetchList(Arrays.asList("code", "name"));
		// Page 2 of size 1 in code order skips document 1 and returns document 2 with only the
		// fetched fields.
		filter.setPage(new Page(2, 1));
		PageList<Map<String, Object>> rows = search(TEXT, filter, null, true);
		Map<String, Object> expected = new HashMap<>();
		expected.put("code", "2");
		expected.put("name", "beta");
		assertEquals(Collections.singletonList(expected), rows);
		PageResult pageResult = rows.getPageResult();
		// The total counts all three matches, not only the one row on the page.
		assertEquals(Arrays.asList(2, 1, 3), Arrays.asList(pageResult.getPage(), pageResult.getLimit(), pageResult.getTotalCount()));
	}

	@Test
	void groupsComeBackAsKeyMapsWithANullBucket() {
		QueryFilter filter = new QueryFilter();
		// Grouping by remark returns one map per distinct value, keyed by the lower-case field
		// name; the document without a remark forms a null bucket that comes first.
		filter.setFieldGroupList(Collections.singletonList("REMARK"));
		filter.setPage(new Page(1, 10));
		List<Map<String, Object>> expected = Arrays.asList(Collections.singletonMap("remark", null),
				Collections.singletonMap("remark", ""), Collections.singletonMap("remark", "x"));
		assertEquals(expected, search(TEXT, filter, null, true));
		assertEquals(expected, search(KEYWORD, filter, null, false));
	}

	private static Map<String, Object> doc(String code, String name, String dept, int age, String remark) {
		Map<String, Object> doc = new HashMap<>();
		doc.put("code", code);
		doc.put("name", name);
		doc.put("dept", dept);
		doc.put("age", age);
		doc.put("remark", remark);
		return doc;
	}

	/**
	 * Wraps a condition in a filter sorted by code, so the joined codes come out in a fixed order.
	 */
	private static QueryFilter filter(FieldLogic fieldLogic) {
		QueryFilter filter = new QueryFilter();
		filter.setFieldLogic(fieldLogic);
		filter.setFieldSortList(Collections.singletonList(new FieldSort("code", Direction.ASC)));
		return filter;
	}

	private static String codes(String index, QueryFilter filter, boolean isNeedKeyword) {
		return codes(index, filter, null, isNeedKeyword);
	}

	/**
	 * Joins the code of each hit with commas; no hits give an empty string.
	 */
	private static String codes(String index, QueryFilter filter, Map<String, String> fieldTypeMap, boolean isNeedKeyword) {
		List<String> codes = new ArrayList<>();
		search(index, filter, fieldTypeMap, isNeedKeyword).forEach(row -> codes.add((String) row.get("code")));
		return String.join(",", codes);
	}

	@SuppressWarnings("unchecked")
	private static PageList<Map<String, Object>> search(String index, QueryFilter filter, Map<String, String> fieldTypeMap, boolean isNeedKeyword) {
		return (PageList<Map<String, Object>>) ElasticsearchUtil.searchForMapsByIbps(
				ElasticsearchQueryUtil.transfer(new String[] {index}, null, filter, fieldTypeMap, isNeedKeyword));
	}
}
