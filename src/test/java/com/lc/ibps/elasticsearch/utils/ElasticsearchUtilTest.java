/*
 * Tests ElasticsearchUtil against the embedded node: bean lookup through AppUtil, index creation,
 * single, object and bulk writes, delete, searches that return sources, a paged total or group
 * keys, and the demo's output. Writes are read back with a get, which sees new documents without a
 * refresh, while searches refresh the index first.
 */
package com.lc.ibps.elasticsearch.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.framework.page.PageList;
import com.lc.ibps.base.framework.page.PageResult;
import com.lc.ibps.elasticsearch.EmbeddedElasticsearch;
import com.lc.ibps.elasticsearch.model.IbpsSearchRequest;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.elasticsearch.action.admin.indices.refresh.RefreshRequest;
import org.elasticsearch.action.get.GetRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.core.CountRequest;
import org.elasticsearch.search.aggregations.bucket.composite.CompositeAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.composite.TermsValuesSourceBuilder;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.data.elasticsearch.annotations.Document;
import org.springframework.data.elasticsearch.annotations.Field;
import org.springframework.data.elasticsearch.annotations.FieldType;
import org.springframework.data.elasticsearch.core.ElasticsearchRestTemplate;

class ElasticsearchUtilTest {
	/**
	 * The shared context from EmbeddedElasticsearch, put back into AppUtil after tests that
	 * replace it.
	 */
	private static GenericApplicationContext context;

	/**
	 * Entity whose annotations give the expected mapping: id as keyword and age as integer.
	 */
	@Document(indexName = "util_person")
	public static class Person {
		@Field(type = FieldType.Keyword)
		private String id;
		@Field(type = FieldType.Integer)
		private Integer age;

		public String getId() {
			return id;
		}

		public Integer getAge() {
			return age;
		}
	}

	public static class NoDocument {
		private String id;

		public String getId() {
			return id;
		}
	}

	@BeforeAll
	static void start() throws Exception {
		context = EmbeddedElasticsearch.start();
	}

	@Test
	void beansComeFromTheContextOrAreReportedMissing() {
		// template() returns the very bean held by the current context.
		assertSame(context.getBean(ElasticsearchRestTemplate.class), ElasticsearchUtil.template());
		GenericApplicationContext empty = new GenericApplicationContext();
		empty.refresh();
		// Points AppUtil at a context with no beans, so the lookup finds no template and throws
		// code 6010001.
		new AppUtil().setApplicationContext(empty);
		try {
			BaseException e = assertThrows(BaseException.class, ElasticsearchUtil::template);
			assertEquals(StateEnum.ERROR_SYSTEM_NOTFOUND_ELASTICSEARCHRESTTEMPLATE.getCode(), e.getCode());
		} finally {
			// Putting the shared context back keeps later tests working whatever order they run
			// in.
			new AppUtil().setApplicationContext(context);
		}
	}

	@Test
	void createIndexOnceByLowerCaseNameAndWithTheEntityMapping() {
		// Both names lower-case to util_mixed, and the second call is expected to return normally.
		ElasticsearchUtil.createIndex("Util_Mixed");
		ElasticsearchUtil.createIndex("util_MIXED");
		assertTrue(ElasticsearchUtil.indexExists("util_mixed"));
		assertFalse(ElasticsearchUtil.indexExists("util_absent"));

		// With an entity class the index gets the mapping from its @Field annotations.
		ElasticsearchUtil.createIndex("util_mapped", Person.class);
		Map<String, Object> properties = properties("util_mapped");
		assertEquals("keyword", ((Map<?, ?>) properties.get("id")).get("type"));
		assertEquals("integer", ((Map<?, ?>) properties.get("age")).get("type"));
	}

	@Test
	void createIndexForAnEntityLeavesTheMappingAndNoDocument() throws Exception {
		Map<String, String> settings = new HashMap<>();
		settings.put("id", "id");
		settings.put("years", "age");
		// The lambda gives the index name; the settings store id under id and the entity's age
		// also under years.
		ElasticsearchUtil.createIndex(() -> "util_init", Person.class, "id", settings);
		assertTrue(ElasticsearchUtil.indexExists("util_init"));
		// The mapping is expected to list the settings key years beside the entity's own fields.
		assertTrue(properties("util_init").keySet().containsAll(Arrays.asList("id", "age", "years")));
		refresh("util_init");
		// After a refresh the index must still hold no documents.
		assertEquals(0, ElasticsearchUtil.client().count(new CountRequest("util_init"), RequestOptions.DEFAULT).getCount());

		// Without @Document the call returns normally and no index appears.
		ElasticsearchUtil.createIndex(() -> "util_nodoc", NoDocument.class, "id", settings);
		assertFalse(ElasticsearchUtil.indexExists("util_nodoc"));
	}

	@Test
	void writeJsonReplacesTheDocumentOfTheSameId() throws Exception {
		// Returns the ID it was given; the index exists after the first write.
		assertEquals("1", ElasticsearchUtil.writeToElasticsearch("util_json", null, "1", "{\"v\":1}"));
		ElasticsearchUtil.writeToElasticsearch("util_json", null, "1", "{\"w\":2}");
		// The second write replaces the whole source, so v is gone.
		assertEquals(Collections.singletonMap("w", 2), source("util_json", "1"));
	}

	@Test
	void writeObjectStoresTheSettingsPathsUnderTheirKeys() throws Exception {
		Map<String, Object> dept = Collections.singletonMap("name", "dev");
		Map<String, Object> person = new HashMap<>();
		person.put("code", "p1");
		person.put("name", "Ann");
		person.put("dept", dept);
		Map<String, String> settings = new HashMap<>();
		settings.put("personName", "name");
		settings.put("deptName", "dept.name");
		// The ID comes from the code attribute, p1; the source holds only the settings keys, with
		// deptName read from the nested path dept.name, and has no code field.
		assertEquals("p1", ElasticsearchUtil.writeToElasticsearch("util_object", null, "code", person, settings));
		Map<String, Object> expected = new HashMap<>();
		expected.put("personName", "Ann");
		expected.put("deptName", "dev");
		assertEquals(expected, source("util_object", "p1"));
	}

	@Test
	void bulkWriteReturnsTheIdsInOrderAndStoresEveryObject() throws Exception {
		// Bulk write keyed by code: the returned IDs follow the input order, and each source holds
		// only the dept setting.
		List<String> ids = ElasticsearchUtil.writeDatasToElasticsearch("util_bulk", null, "code",
				Arrays.asList(row("b", "x"), row("a", "y"), row("c", "z")), Collections.singletonMap("dept", "dept"));
		assertEquals(Arrays.asList("b", "a", "c"), ids);
		assertEquals(Collections.singletonMap("dept", "y"), source("util_bulk", "a"));
		assertEquals(Collections.singletonMap("dept", "z"), source("util_bulk", "c"));
		// Null and empty lists both give an empty list rather than null.
		assertTrue(ElasticsearchUtil.writeDatasToElasticsearch("util_bulk", null, "code", null, null).isEmpty());
		assertTrue(ElasticsearchUtil.writeDatasToElasticsearch("util_bulk", null, "code", Collections.emptyList(), null).isEmpty());
	}

	@Test
	void deleteRemovesThatDocumentOnly() throws Exception {
		ElasticsearchUtil.writeToElasticsearch("util_delete", null, "1", "{\"v\":1}");
		ElasticsearchUtil.writeToElasticsearch("util_delete", null, "2", "{\"v\":2}");
		// The mixed-case name reaches the lower-case index, and only document 1 is removed.
		ElasticsearchUtil.deleteFromElasticsearch("Util_Delete", null, "1");
		assertNull(source("util_delete", "1"));
		assertEquals(Collections.singletonMap("v", 2), source("util_delete", "2"));
	}

	@Test
	void searchReturnsTheSourcesOfTheHits() throws Exception {
		writeRows("util_search");
		// A bare request returns the source of each hit as a map; the default size of 10 covers
		// all three rows.
		List<Map<String, Object>> maps = ElasticsearchUtil.searchForMaps(new SearchRequest("util_search"));
		assertEquals(3, maps.size());
		assertTrue(maps.contains(row("2", "dev")));
		// A null request gives null rather than an empty list.
		assertNull(ElasticsearchUtil.searchForMapsByIbps(null));
	}

	@Test
	void pagedSearchCarriesTheTotalAndGroupedSearchTheBucketKeys() throws Exception {
		writeRows("util_paged");
		// Size 1 returns one row, yet the page result is expected to hold the total of 3 hits.
		SearchRequest paged = new SearchRequest("util_paged").source(new SearchSourceBuilder().size(1));
		PageList<Map<String, Object>> page = (PageList<Map<String, Object>>) ElasticsearchUtil.searchForMapsByIbps(new IbpsSearchRequest(paged, new PageResult()));
		assertEquals(1, page.size());
		assertEquals(3, page.getPageResult().getTotalCount());

		// A composite aggregation named data_buckets on the keyword subfield yields one map per
		// bucket key, dev before sales in key order.
		CompositeAggregationBuilder composite = new CompositeAggregationBuilder("data_buckets",
				Collections.singletonList(new TermsValuesSourceBuilder("dept").field("dept.keyword")));
		SearchRequest grouped = new SearchRequest("util_paged").source(new SearchSourceBuilder().aggregation(composite));
		assertEquals(Arrays.asList(Collections.singletonMap("dept", "dev"), Collections.singletonMap("dept", "sales")),
				ElasticsearchUtil.searchForMaps(grouped));
	}

	@Test
	void demoPrintsTheRowsHoldingTheAdministratorWord() throws Exception {
		// Two employees are written under the index the demo reads, and only the first is expected
		// in its output.
		ElasticsearchUtil.writeToElasticsearch("ibps_party_employee", null, "1", "{\"name\":\"管理员\"}");
		ElasticsearchUtil.writeToElasticsearch("ibps_party_employee", null, "2", "{\"name\":\"Bob\"}");
		refresh("ibps_party_employee");
		PrintStream out = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		// Output is captured and decoded as UTF-8 so the non-ASCII name compares exactly;
		// System.out is restored in finally.
		System.setOut(new PrintStream(captured, true, "UTF-8"));
		try {
			ElasticsearchUtil.demo();
		} finally {
			System.setOut(out);
		}
		assertEquals("[{name=管理员}]", captured.toString("UTF-8").trim());
	}

	private static Map<String, Object> row(String code, String dept) {
		Map<String, Object> row = new HashMap<>();
		row.put("code", code);
		row.put("dept", dept);
		return row;
	}

	/**
	 * Writes rows 1 sales, 2 dev and 3 dev keyed by code, then refreshes so that searches see
	 * them.
	 */
	private static void writeRows(String index) throws Exception {
		Map<String, String> settings = new HashMap<>();
		settings.put("code", "code");
		settings.put("dept", "dept");
		ElasticsearchUtil.writeDatasToElasticsearch(index, null, "code",
				Arrays.asList(row("1", "sales"), row("2", "dev"), row("3", "dev")), settings);
		refresh(index);
	}

	private static void refresh(String index) throws Exception {
		ElasticsearchUtil.client().indices().refresh(new RefreshRequest(index), RequestOptions.DEFAULT);
	}

	/**
	 * Realtime get of a document's source, which is null when the document does not exist.
	 */
	private static Map<String, Object> source(String index, String id) throws Exception {
		return ElasticsearchUtil.client().get(new GetRequest(index, id), RequestOptions.DEFAULT).getSource();
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> properties(String index) {
		return (Map<String, Object>) ElasticsearchUtil.index(index).getMapping().get("properties");
	}
}
