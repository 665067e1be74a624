/*
 * Static helpers around Spring Data Elasticsearch and the high-level REST client: they fetch the
 * template and client beans, create indexes, bulk-write and delete documents, and turn search
 * responses into lists of maps. Writes serialize each data object to JSON and keep only the fields
 * named in a field-to-path setting, using an id read from the same JSON. Index creation checks and
 * creates under a monitor on the shared static lock string. Searches return composite
 * "data_buckets" keys or hit sources, wrapped in a PageList when a page result is supplied. A
 * scheduled task can periodically PUT result-window and bucket-limit settings to every host, each
 * guarded by its own Redisson lock.
 */
package com.lc.ibps.elasticsearch.utils;

import cn.hutool.core.net.url.UrlBuilder;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.Method;

import com.google.common.collect.Lists;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.EnvUtil;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.IBase;
import com.lc.ibps.base.framework.data.logger.utils.ByteBuddyUtil;
import com.lc.ibps.base.framework.data.logger.utils.ReflectionMockUtil;
import com.lc.ibps.base.framework.page.PageList;
import com.lc.ibps.base.framework.page.PageResult;
import com.lc.ibps.base.framework.validation.IConcurrentCollectionManager;
import com.lc.ibps.cloud.utils.ScheduledUtil;
import com.lc.ibps.elasticsearch.model.IbpsSearchRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.apache.http.HttpHost;
import org.apache.http.entity.ContentType;
import org.apache.lucene.search.TotalHits;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.QueryStringQueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.aggregations.Aggregation;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.bucket.composite.ParsedComposite;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.redisson.api.RLock;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;
import org.springframework.data.elasticsearch.annotations.Document;
import org.springframework.data.elasticsearch.core.ElasticsearchRestTemplate;
import org.springframework.data.elasticsearch.core.IndexOperations;
import org.springframework.data.elasticsearch.core.mapping.IndexCoordinates;
import org.springframework.data.elasticsearch.core.query.IndexQuery;
import org.springframework.data.elasticsearch.core.query.IndexQueryBuilder;

/**
 * Elasticsearch工具类
 */
public class ElasticsearchUtil {
	/**
	 * 日志
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(ElasticsearchUtil.class);
	/**
	 * 搜索模板
	 * @return
	 */
	public static ElasticsearchRestTemplate template() {
		// The bean is looked up on every call, not cached; a null lookup becomes a BaseException,
		// so callers never receive null.
		ElasticsearchRestTemplate elasticsearchRestTemplate = AppUtil.getBean(ElasticsearchRestTemplate.class);
		if (elasticsearchRestTemplate == null) {
			throw new BaseException(StateEnum.ERROR_SYSTEM_NOTFOUND_ELASTICSEARCHRESTTEMPLATE.getCode(), StateEnum.ERROR_SYSTEM_NOTFOUND_ELASTICSEARCHRESTTEMPLATE.getText());
		}
		return elasticsearchRestTemplate;
	}
	/**
	 * 高层级搜索客户端
	 * @return
	 */
	public static RestHighLevelClient client() {
		RestHighLevelClient restHighLevelClient = AppUtil.getBean(RestHighLevelClient.class);
		if (restHighLevelClient == null) {
			throw new BaseException(StateEnum.ERROR_SYSTEM_NOTFOUND_RESTHIGHLEVELCLIENT.getCode(), StateEnum.ERROR_SYSTEM_NOTFOUND_RESTHIGHLEVELCLIENT.getText());
		}
		return restHighLevelClient;
	}
	/**
	 * 索引操作对象
	 * @param indexName
	 * @return
	 */
	public static IndexOperations index(String indexName ) {
		// Blank or null names are rejected before any bean lookup or cluster call.
		if (StringUtil.isBlank(indexName)) {
			throw new BaseException(StateEnum.ERROR_SYSTEM_NOTFOUND_RESTHIGHLEVELCLIENT.getCode(), StateEnum.ERROR_SYSTEM_NOTFOUND_RESTHIGHLEVELCLIENT.getText());
		}
		// Every method here lowercases the name the same way, so "IBPS_Party" and "ibps_party"
		// address the same index; Elasticsearch index names must be lowercase.
		IndexCoordinates indexCoordinates = IndexCoordinates.of(indexName.toLowerCase());
		return template().indexOps(indexCoordinates);
	}
	/**
	 * 索引存在否
	 * @param indexName 索引名称
	 * @return
	 */
	public static boolean indexExists(String indexName) {
		// exists() makes a round trip to the cluster on each call; nothing is cached.
		return index(indexName).exists();
	}
	/**
	 * 创建索引
	 * @param index 索引名称
	 * @param clazz 实体类
	 */
	public static void createIndex(String index, Class<?> clazz) {
		// 索引操作对象
		IndexOperations indexOperations = index(index);
		// 创建索引
		indexOperations.create();
		// 创建映射
		indexOperations.putMapping(clazz);
	}
	/**
	 * 创建索引
	 * @param index 索引名称
	 */
	public static void createIndex(String index) {
		// 不存在索引则创建
		synchronized (lock) {
			// Check-then-create is held under the lock monitor so two threads in this JVM cannot
			// both try to create the index; other processes are not coordinated by it.
			if (!indexExists(index)) {
				// 索引操作对象
				IndexOperations indexOperations = index(index);
				// 创建索引
				indexOperations.create();
			}
		}
	}
	/**
	 * Monitor shared by this class's locking createIndex methods; as a string literal it is the
	 * same interned object as any other "0" literal in the JVM, and reassigning the field would
	 * split the monitor.
	 */
	private static String lock = "0";
	/**
	 * 写入到索引中
	 * 
	 * @param indexName
	 * @param indexType
	 * @param id
	 * @param data
	 * @return 数据的ID
	 */
	public static String writeToElasticsearch(String indexName, @Deprecated String indexType, String id, String data) {
		// A single document is still sent through bulkIndex; data is used as the raw JSON source,
		// indexType is ignored, and the given id is returned unchanged.
		List<IndexQuery> queries = new ArrayList<>();
		queries.add(new IndexQueryBuilder().withId(id).withSource(data).build());
		// 插入数据到索引
		template().bulkIndex(queries, IndexCoordinates.of(indexName.toLowerCase()));
		return id;
	}
	/**
	 * 创建索引
	 * @param base 查询实体
	 * @param clazz 实体类
	 * @param idAttribute ID属性
	 * @param fieldAttributeSetting 属性与返回json值对应
	 */
	public static void createIndex(IBase<?, ?> base, Class<?> clazz, String idAttribute, Map<String, String> fieldAttributeSetting) {
		try {
			// 获取初始化索引
			String primaryIndexName = getDocumentIndexValue(clazz);
			// 设置索引
			String index = base.getElasticsearchIndex();
			// 动态创建方法
			if (!index.equals(primaryIndexName)) {
				// When the entity's index differs from the @Document indexName (compared
				// case-sensitively), the mapping is built from a dynamic subclass produced by
				// ByteBuddyUtil instead of clazz itself.
				clazz = ByteBuddyUtil.createElasticsearchDynamicSubPoClass(clazz);
			}
			// createIndex(index, clazz) does not lock by itself, so this block makes exists,
			// create-with-mapping, write and delete one step within the JVM. The object from
			// ReflectionMockUtil.mock is written using idAttribute as the id path and then deleted
			// by the returned id, leaving the created index without that record.
			synchronized (lock) {
				// 判断是否存在索引
				if (!indexExists(index)) {
					// 创建索引
					createIndex(index, clazz);
					// 模拟创建对象
					Object data = ReflectionMockUtil.mock(clazz, idAttribute);
					// 数据写入到索引中(可能创建了索引，接着写入索引数据)
					String id = writeToElasticsearch(index, index, idAttribute, data, fieldAttributeSetting);
					// 删除记录
					deleteFromElasticsearch(index, index, id);
				}
			}
		} catch (Exception e) {
			// Only logged; the exception goes no further.
			LOGGER.error("初始化索引失败，详细请查看:", e);
		}
	}
	/**
	 * 写入到索引中
	 * @param indexName 索引名称
	 * @param indexType
	 * @param idAttribute ID特性，获取ID值
	 * @param dataObject 数据对象
	 * @param fieldAttributeSetting 返回字段与json字段设置
	 * 
	 * @return
	 */
	public static String writeToElasticsearch(String indexName, @Deprecated String indexType, String idAttribute, Object dataObject, Map<String,String> fieldAttributeSetting) {
		// Keys of fieldAttributeSetting are output field names and values are paths looked up in
		// the object's JSON. E.g. {"name":"userName"} with object JSON {"id":"7","userName":"a"}
		// and idAttribute "id" gives source {"name":"a"} under id "7"; unlisted fields are
		// dropped.
		Iterator<Map.Entry<String, String>> iterator = fieldAttributeSetting.entrySet().iterator();
		Map<String,Object> dataMap = new HashMap<>();
		// Serialized once and reused for every field lookup and for the id.
		String jsonData = JacksonUtil.toJsonString(dataObject);
		while(iterator.hasNext()) {
			Map.Entry<String, String> entry = iterator.next();
			dataMap.put(entry.getKey(), JacksonUtil.get(jsonData, entry.getValue()));
		}
		// The id comes from the full JSON, not from dataMap, so the id field need not be listed in
		// fieldAttributeSetting and is only stored in the source if it is listed.
		String id = JacksonUtil.get(jsonData, idAttribute).toString();
		List<IndexQuery> queries = new ArrayList<>();
		queries.add(new IndexQueryBuilder().withId(id).withSource(JacksonUtil.toJsonString(dataMap)).build());
		// 批量写入操作
		template().bulkIndex(queries, IndexCoordinates.of(indexName.toLowerCase()));
		return id;
	}
	/**
	 * 写入到索引中
	 * 
	 * @param indexName
	 * @param indexType
	 * @param idAttribute 获取ID的字段
	 * @param dataObjects
	 * @param fieldAttributeSetting 要保存的数据字段的
	 * @return 数据的IDs
	 */
	public static List<String> writeDatasToElasticsearch(String indexName, String indexType, String idAttribute, List<?> dataObjects,  Map<String,String> fieldAttributeSetting) {
		// 判断空数据的情况
		if (BeanUtils.isEmpty(dataObjects)) {
			// Null or empty input returns an immutable empty list without contacting the cluster.
			return Collections.emptyList();
		}
		// 请求列表
		List<IndexQuery> queries = new ArrayList<>();
		// id数组
		List<String> ids = new ArrayList<>();
		// Each object is serialized and mapped on its own, but all documents go to the cluster in
		// one bulkIndex call after the loop.
		for (Object dataObject : dataObjects) {
			Map<String,Object> dataMap = new HashMap<>();
			String jsonData = JacksonUtil.toJsonString(dataObject);
			String id = JacksonUtil.get(jsonData, idAttribute).toString();
			// 添加到id数组
			ids.add(id);
			// 循环设置数据字段及值
			Iterator<Map.Entry<String, String>> iterator = fieldAttributeSetting.entrySet().iterator();
			while(iterator.hasNext()) {
				Map.Entry<String, String> entry = iterator.next();
				dataMap.put(entry.getKey(), JacksonUtil.get(jsonData, entry.getValue()));
			}
			// 组织请求列表
			queries.add(new IndexQueryBuilder().withId(id).withSource(JacksonUtil.toJsonString(dataMap)).build());
		}
		// 批量写入操作
		template().bulkIndex(queries, IndexCoordinates.of(indexName.toLowerCase()));
		// Ids are in input order, one per object, duplicates included.
		return ids;
	}
	/**
	 * 删除索引ID对应的数据
	 * 
	 * @param indexName
	 * @param indexType
	 * @param id
	 */
	public static void deleteFromElasticsearch(String indexName, String indexType, String id) {
		// 删除操作对象
		template().delete(id, IndexCoordinates.of(indexName.toLowerCase()));
	}

	/**
	 * 获取特定索引参数
	 * @param clazz
	 * @return
	 */
	private static String getDocumentIndexValue(Class<?> clazz) {
		// 实体类为空则返回空索引名
		if(Objects.isNull(clazz)) {
			// A null class yields an empty index name instead of an exception.
			return "";
		}
		Document document = clazz.getAnnotation(Document.class);
		if (Objects.isNull(document)) {
			// A class without @Document raises a BaseException whose message is formatted with the
			// class's canonical name.
			throw new BaseException(StateEnum.ERROR_SYSTEM_HASNT_ANNOTATION_OF_DOCUMENT.getCode(), String.format(StateEnum.ERROR_SYSTEM_HASNT_ANNOTATION_OF_DOCUMENT.getText(), clazz.getCanonicalName()), clazz.getCanonicalName());
		}
		// Returned exactly as declared on the annotation, without lowercasing.
		return document.indexName();
	}

	/**
	 * 搜索结果转换为map
	 * @param request 请求
	 * @return
	 */
	public static List<Map<String, Object>> searchForMaps(SearchRequest request) {
		// A null page result means the plain, unpaged list is returned.
		return searchForMapsByIbps(new IbpsSearchRequest(request, null));
	}

	/**
	 * 搜索结果转换为map
	 * @param ibpsSearchRequest 请求
	 * @return
	 */
	public static List<Map<String, Object>> searchForMapsByIbps(IbpsSearchRequest ibpsSearchRequest) {
		try {
			// A missing wrapper or request yields null, not an empty list.
			if (ibpsSearchRequest == null || ibpsSearchRequest.getRequest() == null) {
				return null;
			}
			SearchRequest request = ibpsSearchRequest.getRequest();
			PageResult pageResult = ibpsSearchRequest.getPageResult();
			// 是否进行分页
			boolean pageable = pageResult != null;
			RestHighLevelClient restHighLevelClient = client();
			SearchResponse searchResponse = restHighLevelClient.search(request, RequestOptions.DEFAULT);
			// 返回映射信息
			List<Map<String, Object>> maps = new ArrayList<>();
			// Composite results are returned as bucket keys; when paged, the caller's page result
			// is attached unchanged and its total count is not set from the response.
			if (isComposite(searchResponse)) {
				maps = bucketAsMaps(searchResponse);
				// 如果分页
				if(pageable) {
					PageList<Map<String, Object>> pageMaps = new PageList<>(maps);
					pageMaps.setPageResult(pageResult);
					return pageMaps;
				}
				return maps;
			} else {
				// 解析结果
				maps = sourceAsMaps(searchResponse);
				// Without a page result the hit sources are returned as a plain list.
				if(!pageable) {
					return maps;
				}
				PageList<Map<String, Object>> pageMaps = new PageList<>(maps);
				SearchHits searchHits = searchResponse.getHits();
				// When total tracking is off, getTotalHits is null and the total count is set to
				// 0.
				TotalHits totalHits = searchHits.getTotalHits();
				long total = 0;
				if(Objects.nonNull(totalHits)) {
					total = totalHits.value;
				}
				pageResult.setTotalCount((int)total);
				pageMaps.setPageResult(pageResult);
				return pageMaps;
			}
		} catch (Exception e) {
			throw new BaseException(e);
		}
	}
	
	/**
	 * 是否组合聚合结果
	 * @param searchResponse
	 * @return
	 */
	private static boolean isComposite(SearchResponse searchResponse) {
		// A response counts as composite only when it has an aggregation named "data_buckets";
		// queries must use that name for the grouped path to be taken.
		Aggregations aggregations = searchResponse.getAggregations();
		if(Objects.isNull(aggregations)) {
			return false;
		}
		Aggregation aggregation = aggregations.get("data_buckets");
		return Objects.nonNull(aggregation);
	}

	/**
	 * 分组结果转换为map
	 * @param searchResponse
	 * @return
	 */
	public static List<Map<String, Object>> bucketAsMaps(SearchResponse searchResponse) {
		if (searchResponse == null) {
			throw new BaseException(StateEnum.ERROR_SYSTEM_SEARCHRESPONSE_NULL.getCode(), StateEnum.ERROR_SYSTEM_SEARCHRESPONSE_NULL.getText());
		}
		Aggregations aggregations = searchResponse.getAggregations();
		// searchForMapsByIbps calls this only after isComposite has confirmed this aggregation
		// exists.
		Aggregation aggregation = aggregations.get("data_buckets");
		List<Map<String, Object>> maps = null;
		// 如果是分组
		if (Objects.nonNull(aggregation)) {
			// The cast assumes "data_buckets" is a composite aggregation; any other aggregation
			// type under that name throws ClassCastException.
			ParsedComposite composite = (ParsedComposite) aggregation;
			maps = bucketAsMaps(composite);
		}else {
			maps = Lists.newArrayList();
		}
		return maps;
	}

	/**
	 * 分组结果转换为map
	 * @param composite
	 * @return
	 */
	public static List<Map<String, Object>> bucketAsMaps(ParsedComposite composite) {
		// Each bucket's key map (source name to value) becomes one row, e.g. key {dept:"A",
		// year:2020} becomes that map; doc counts are not included, and only buckets in this
		// response are read, with no paging through the after-key.
		List<ParsedComposite.ParsedBucket> buckets = composite.getBuckets();
		// 返回映射信息
		List<Map<String, Object>> maps = new ArrayList<>();
		if (buckets == null || buckets.size() <= 0) {
			return maps;
		}
		for (ParsedComposite.ParsedBucket bucket : buckets) {
			maps.add(bucket.getKey());
		}
		return maps;
	}

	/**
	 * 搜索结果转换为map
	 * @param searchResponse
	 * @return
	 */
	public static List<Map<String, Object>> sourceAsMaps(SearchResponse searchResponse) {
		if (searchResponse == null) {
			throw new BaseException(StateEnum.ERROR_SYSTEM_SEARCHRESPONSE_NULL.getCode(), StateEnum.ERROR_SYSTEM_SEARCHRESPONSE_NULL.getText());
		}
		SearchHits searchHits = searchResponse.getHits();
		return sourceAsMaps(searchHits);
	}

	/**
	 * 搜索结果转换为map
	 * @param searchHits
	 * @return
	 */
	public static List<Map<String, Object>> sourceAsMaps(SearchHits searchHits) {
		List<Map<String, Object>> maps = new ArrayList<>();
		if (searchHits == null) {
			return maps;
		}
		TotalHits totalHits = searchHits.getTotalHits();
		long total = 0;
		if(Objects.nonNull(totalHits)) {
			total = totalHits.value;
		}
		// When the response carries a total of 0, the hits array is not read and the result is
		// empty. Without a total (tracking disabled) the hits are read.
		if(Objects.nonNull(totalHits) && total<=0) {
			return maps;
		}
		// Each hit contributes its _source map; a hit fetched without _source gives getSourceAsMap
		// a null, which is added as a null row.
		SearchHit[] searchHitArray = searchHits.getHits();
		for (SearchHit searchHit : searchHitArray) {
			// 映射信息
			Map<String, Object> sourceMap = searchHit.getSourceAsMap();
			maps.add(sourceMap);
		}
		return maps;
	}

	/**
	 * 自动设置
	 * @param env
	 * @param hosts
	 */
	public static void autoSetMaxResultWindow(final Environment env, final HttpHost[] hosts) {
		// Enabled by default; when the property is false nothing is scheduled.
		boolean isOpen = EnvUtil.getProperty(env, "com.lc.db.elasticsearch.auto-set.enabled", Boolean.class, true);
		if(isOpen) {
			if (LOGGER.isInfoEnabled()) {
				LOGGER.info("Running auto set elasticsearch index settings Scheduled.");
			}
			// Interval in minutes, defaulting to 5.
			long period = EnvUtil.getProperty(env, "com.lc.db.elasticsearch.auto-set.interval", Long.class, 5l);
			Function<Void, Void> execution =  new Function<Void, Void>() {
				@Override
				public Void apply(Void t) {
					// Both updates run one after the other on each tick; each catches and logs its
					// own exceptions, so a failure in the first does not stop the second.
					setMaxResultWindow(env, hosts);
					setMaxBuckets(env, hosts);
					return null;
				}
			};
			// ScheduledUtil runs the function repeatedly using the configured period in minutes;
			// the other arguments are passed through as given.
			ScheduledUtil.createAndRunningScheduledThreadPoolExecutor(1, "auto-set", 1, period, TimeUnit.MINUTES, execution);
		}
	}

	/**
	 * 定时处理最大结果窗口
	 * @param env
	 * @param hosts
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static void setMaxResultWindow(final Environment env, final HttpHost[] hosts) {
		// The key doubles as the Redisson lock name, shared by every application instance using
		// the same Redis, so concurrent instances push these settings one at a time.
		String key = "com.lc.db.elasticsearch.auto-set-max-result-window";
		IConcurrentCollectionManager collectionManager = AppUtil.getBean(IConcurrentCollectionManager.class);
		RLock rLock = collectionManager.getRedissonClient().getLock(key);
		try {
			// 获取锁的有效期
			long expireTime = AppUtil.getProperty("com.lc.db.elasticsearch.auto-set-max-result-window.expire-time", Long.class, 5000l);
			// 尝试获取锁
			boolean isLocked = rLock.tryLock(expireTime, TimeUnit.MILLISECONDS);
			// 获取锁成功
			if (isLocked) {
				// Produces the body {"index":{"max_result_window":1000000000}} with the default
				// value.
				long value = EnvUtil.getProperty(env, "com.lc.db.elasticsearch.auto-set-max-result-window.value", Long.class, 1000000000L);
				Map<String, Map<String, Long>> settings = new HashMap<>();
				Map<String, Long> setting = new HashMap<>();
				settings.put("index", setting);
				setting.put("max_result_window", value);
				// index_pattern
				String indexPattern = EnvUtil.getProperty(env, "com.lc.db.elasticsearch.auto-set-max-result-window.index-pattern", String.class, "*");
				//api
				String api = EnvUtil.getProperty(env, "com.lc.db.elasticsearch.auto-set-max-result-window.api", String.class, "/_settings");
				for (HttpHost host : hosts) {
					String uri = StringUtil.build(host.toURI() , "/" , indexPattern, api);
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("Request uri[{}]", uri);
					}
					// 请求
					HttpRequest request = new HttpRequest(UrlBuilder.of(uri));
					request.method(Method.PUT);
					// 请求体
					request.body(JacksonUtil.toJsonString(settings), ContentType.APPLICATION_JSON.toString());
					// 执行
					try {
						// The response status is not inspected; only exceptions thrown by execute
						// are logged, and the loop continues with the next host.
						request.execute();
					} catch (Exception e) {
						if (LOGGER.isWarnEnabled()) {
							LOGGER.warn(e.getMessage(), e);
						}
					}
				}
			}
		} catch (Exception e) {
			if (LOGGER.isWarnEnabled()) {
				LOGGER.warn(e.getMessage(), e);
			}
		} finally {
			// 仅在持有锁时释放
			if (rLock.isHeldByCurrentThread()) {
				// isHeldByCurrentThread guards the unlock for the case where tryLock failed, since
				// unlocking an RLock not held by this thread throws IllegalMonitorStateException.
				rLock.unlock();
			}
		}
	}

	/**
	 * 定时处理最大分组数
	 * @param env
	 * @param hosts
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static void setMaxBuckets(final Environment env, final HttpHost[] hosts) {
		String key = "com.lc.db.elasticsearch.auto-set-max-buckets";
		IConcurrentCollectionManager collectionManager = AppUtil.getBean(IConcurrentCollectionManager.class);
		// A separate lock key from setMaxResultWindow, so the two updates do not block each other.
		RLock rLock = collectionManager.getRedissonClient().getLock(key);
		try {
			// 获取锁的有效期
			long expireTime = AppUtil.getProperty("com.lc.db.elasticsearch.auto-set-max-buckets.expire-time", Long.class, 5000l);
			// 尝试获取锁
			boolean isLocked = rLock.tryLock(expireTime, TimeUnit.MILLISECONDS);
			// 获取锁成功
			if (isLocked) {
				// Produces the body {"transient":{"search.max_buckets":1000000}} with the default
				// value; this is a cluster-wide setting.
				long value = EnvUtil.getProperty(env, "com.lc.db.elasticsearch.auto-set-max-buckets.value", Long.class, 1000000L);
				Map<String, Map<String, Long>> settings = new HashMap<>();
				Map<String, Long> setting = new HashMap<>();
				settings.put("transient", setting);
				setting.put("search.max_buckets", value);
				//api
				String api = EnvUtil.getProperty(env, "com.lc.db.elasticsearch.auto-set-max-buckets.api", String.class, "/_cluster/settings");
				for (HttpHost host : hosts) {
					String uri = StringUtil.build(host.toURI() , api);
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("Request uri[{}]", uri);
					}
					// 请求
					HttpRequest request = new HttpRequest(UrlBuilder.of(uri));
					request.method(Method.PUT);
					// 请求体
					request.body(JacksonUtil.toJsonString(settings), ContentType.APPLICATION_JSON.toString());
					// 执行
					try {
						request.execute();
					} catch (Exception e) {
						if (LOGGER.isWarnEnabled()) {
							LOGGER.warn(e.getMessage(), e);
						}
					}
				}
			}
		} catch (Exception e) {
			if (LOGGER.isWarnEnabled()) {
				LOGGER.warn(e.getMessage(), e);
			}
		} finally {
			// 仅在持有锁时释放
			if (rLock.isHeldByCurrentThread()) {
				// Released only when held, as in setMaxResultWindow.
				rLock.unlock();
			}
		}
	}

	/**
	 * Runs a query_string search for "管理员" across all fields of the ibps_party_employee index and
	 * prints the unpaged source maps to standard output.
	 */
	public static void demo() {
		// 索引名称
		String indices = "ibps_party_employee";
		// 过滤条件
		QueryStringQueryBuilder queryStringQueryBuilder = QueryBuilders.queryStringQuery("管理员");
		SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
		sourceBuilder.query(queryStringQueryBuilder);
		// 构造请求
		SearchRequest request = new SearchRequest();
		// 限定范围
		request.indices(indices);
		// 构建内容
		request.source(sourceBuilder);
		List<Map<String, Object>> maps = ElasticsearchUtil.searchForMaps(request);
		System.out.println(maps);
	}
}
