/*
 * Converts a platform QueryFilter into an Elasticsearch SearchRequest and pairs it with a
 * PageResult holding the requested page number and size. transfer sets paging, sort keys, the
 * query, the fetched source fields and, when grouping is asked for, a composite aggregation, all
 * in one SearchSourceBuilder. transSQL walks the nested FieldLogic tree recursively. It turns each
 * field condition into a clause by looking it up in a static table keyed first by operator and
 * then by field relation, and it joins each group into its parent bool query according to the
 * group's relation. The isNeedKeyword flag chooses between two pairs of immutable static tables:
 * one appends ".keyword" to exact-match and sort fields, the other uses bare field names.
 */
package com.lc.ibps.elasticsearch.utils;

import com.google.common.collect.ImmutableMap;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.query.FieldLogic;
import com.lc.ibps.api.base.query.FieldRelation;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.api.base.query.QueryOP;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.Collections;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.model.DefaultFieldLogic;
import com.lc.ibps.base.db.model.DefaultQueryField;
import com.lc.ibps.base.framework.page.PageResult;
import com.lc.ibps.elasticsearch.model.IbpsSearchRequest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.aggregations.bucket.composite.CompositeAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.composite.CompositeValuesSourceBuilder;
import org.elasticsearch.search.aggregations.bucket.composite.TermsValuesSourceBuilder;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortOrder;
import org.springframework.data.util.Pair;

/**
 * ElasticsearchQuery工具类
 */
@SuppressWarnings({"rawtypes","unchecked"})
public class ElasticsearchQueryUtil {
    // Maps a column type to the suffix added to sort and group field names when isNeedKeyword is
    // true. Text-like types get ".keyword", so a varchar column "name" sorts on "name.keyword",
    // while date and number types keep the bare field. Types missing from this map fall back to
    // EMPTY at the lookup sites.
    private static Map<String, String> fieldTypeRules = ImmutableMap.<String, String>builder()
            .put("blob", ".keyword")
            .put("clob", ".keyword")
            .put("varchar", ".keyword")
            .put("date", "")
            .put("datetime", "")
            .put("numeric", "")
            .put("number", "")
            .put("int", "")
            .build();
    // Companion to fieldTypeRules, used when isNeedKeyword is false: every listed type maps to an
    // empty suffix, so sort and group fields are always the bare lowercased names.
    private static Map<String, String> fieldTypeRulesEmpty = ImmutableMap.<String, String>builder()
            .put("blob", "")
            .put("clob", "")
            .put("varchar", "")
            .put("date", "")
            .put("datetime", "")
            .put("numeric", "")
            .put("number", "")
            .put("int", "")
            .build();
    // 规则列表：
    // 第一个参数：查询的动作----QueryOP
    // 第二个参数：查询之间的关系---FieldRelation
    // 第三个参数：过滤条件
    private static Map<QueryOP, Map<FieldRelation, BiConsumer<BoolQueryBuilder, Pair<String, Object>>>> rules = ImmutableMap.<QueryOP, Map<FieldRelation, BiConsumer<BoolQueryBuilder, Pair<String, Object>>>>builder()
            // IN
            .put(QueryOP.IN, ImmutableMap.<FieldRelation, BiConsumer<BoolQueryBuilder, Pair<String, Object>>>builder()
                    .put(FieldRelation.AND,
                            (q, p) -> q.must(QueryBuilders.termsQuery(StringUtil.build(p.getFirst(), ".keyword"), (Collection<?>) p.getSecond())))
                    .put(FieldRelation.OR,
                            (q, p) -> q.should(QueryBuilders.boolQuery().must(QueryBuilders.termsQuery(StringUtil.build(p.getFirst(), ".keyword"), (Collection<?>) p.getSecond()))))
                    .build())
            // Not in
            .put(QueryOP.NOTIN, ImmutableMap.<FieldRelation, BiConsumer<BoolQueryBuilder, Pair<String, Object>>>builder()
                    .put(FieldRelation.AND,
                            (q, p) -> q.mustNot(QueryBuilders.termsQuery(StringUtil.build(p.getFirst(), ".keyword"), (Collection<?>) p.getSecond())))
                    .put(FieldRelation.OR,
                            (q, p) -> q.should(QueryBuilders.boolQuery().mustNot(QueryBuilders.termsQuery(StringUtil.build(p.getFirst(), ".keyword"), (Collection<?>) p.getSecond()))))
                    .build())
            // NOT_EQUAL
            .put(QueryOP.NOT_EQUAL, ImmutableMap.<FieldRelation, BiConsumer<BoolQueryBuilder, Pair<String, Object>>>builder()
                    .put(FieldRelation.AND,
                            (q, p) -> q.mustNot(QueryBuilders.termQuery(StringUtil.build(p.getFirst(), ".keyword"), p.getSecond())))
                    .put(FieldRelation.OR,
                            (q, p) -> q.should(QueryBuilders.boolQuery().mustNot(QueryBuilders.termQuery(StringUtil.build(p.getFirst(), ".keyword"), p.getSecond()))))
                    .build())
            // EQUAL
            .put(QueryOP.EQUAL, ImmutableMap.<FieldRelation, BiConsumer<BoolQueryBuilder, Pair<String, Object>>>builder()
                    .put(FieldRelation.AND,
                            (q, p) -> q.must(QueryBuilders.termQuery(StringUtil.build(p.getFirst(), ".keyword"), p.getSecond())))
                    .put(FieldRelation.OR,
                            (q, p) -> q.should(QueryBuilders.boolQuery().must(QueryBuilders.termQuery(StringUtil.build(p.getFirst(), ".keyword"), p.getSecond()))))
                    .build())
            // LESS
            .put(QueryOP.LESS, ImmutableMap.<FieldRelation, BiConsumer<BoolQueryBuilder, Pair<String, Object>>>builder()
                    .put(FieldRelation.AND,
                            (q, p) -> q.must(QueryBuilders.rangeQuery(p.getFirst()).lt(p.getSecond().toString())))
                    .put(FieldRelation.OR,
                            (q, p) -> q.should(QueryBuilders.boolQuery().must(QueryBuilders.rangeQuery(p.getFirst()).lt(p.getSecond().toString()))))
                    .build())
            // LESS_EQUAL
            .put(QueryOP.LESS_EQUAL, ImmutableMap.<FieldRelation, BiConsumer<BoolQueryBuilder, Pair<String, Object>>>builder()
                    .put(FieldRelation.AND,
                            (q, p) -> q.must(QueryBuilders.rangeQuery(p.getFirst()).lte(p.getSecond().toString())))
                    .put(FieldRelation.OR,
                            (q, p) -> q.should(QueryBuilders.boolQuery().must(QueryBuilders.rangeQuery(p.getFirst()).lte(p.getSecond().toString()))))
                    .build())
            // GREAT
            .put(QueryOP.GREAT, ImmutableMap.<FieldRelation, BiConsumer<BoolQueryBuilder, Pair<String, Object>>>builder()
                    .put(FieldRelation.AND,
                            (q, p) -> q.must(QueryBuilders.rangeQuery(p.getFirst()).gt(p.getSecond().toString())))
                    .put(FieldRelation.OR,
                            (q, p) -> q.should(QueryBuilders.boolQuery().must(QueryBuilders.rangeQuery(p.getFirst()).gt(p.getSecond().toString()))))
                    .build())
            // GREAT_EQUAL
            .put(QueryOP.GREAT_EQUAL, ImmutableMap.<FieldRelation, BiConsumer<BoolQueryBuilder, Pair<String, Object>>>builder()
                    .put(FieldRelation.AND,
                            (q, p) -> q.must(QueryBuilders.rangeQuery(p.getFirst()).gte(p.getSecond().toString())))
                    .put(FieldRelation.OR,
                            (q, p) -> q.should(QueryBuilders.boolQuery().must(QueryBuilders.rangeQuery(p.getFirst()).gte(p.getSecond().toString()))))
                    .build())
            // LEFT_LIKE
            .put(QueryOP.LEFT_LIKE, ImmutableMap.<FieldRelation, BiConsumer<BoolQueryBuilder, Pair<String, Object>>>builder()
                    .put(FieldRelation.AND,
                            (q, p) -> q.must(QueryBuilders.wildcardQuery(StringUtil.build(p.getFirst(), ".keyword"), StringUtil.build("*", p.getSecond()))))
                    .put(FieldRelation.OR,
                            (q, p) -> q.should(QueryBuilders.boolQuery().must(QueryBuilders.wildcardQuery(StringUtil.build(p.getFirst(), ".keyword"), StringUtil.build("*", p.getSecond())))))
                    .build())
            // RIGHT_LIKE
            .put(QueryOP.RIGHT_LIKE, ImmutableMap.<FieldRelation, BiConsumer<BoolQueryBuilder, Pair<String, Object>>>builder()
                    .put(FieldRelation.AND,
                            (q, p) -> q.must(QueryBuilders.wildcardQuery(StringUtil.build(p.getFirst(), ".keyword"), StringUtil.build(p.getSecond(), "*"))))
                    .put(FieldRelation.OR,
                            (q, p) -> q.should(QueryBuilders.boolQuery().must(QueryBuilders.wildcardQuery(StringUtil.build(p.getFirst(), ".keyword"), StringUtil.build(p.getSecond(), "*")))))
                    .build())
            // LIKE
            .put(QueryOP.LIKE, ImmutableMap.<FieldRelation, BiConsumer<BoolQueryBuilder, Pair<String, Object>>>builder()
                    .put(FieldRelation.AND,
                            (q, p) -> q.must(QueryBuilders.wildcardQuery(StringUtil.build(p.getFirst(), ".keyword"), StringUtil.build("*", p.getSecond(), "*"))))
                    .put(FieldRelation.OR,
                            (q, p) -> q.should(QueryBuilders.boolQuery().must(QueryBuilders.wildcardQuery(StringUtil.build(p.getFirst(), ".keyword"), StringUtil.build("*", p.getSecond(), "*")))))
                    .build())
            // NOTLIKE
            .put(QueryOP.NOTLIKE, ImmutableMap.<FieldRelation, BiConsumer<BoolQueryBuilder, Pair<String, Object>>>builder()
                    .put(FieldRelation.AND,
                            (q, p) -> q.mustNot(QueryBuilders.matchQuery(p.getFirst(), p.getSecond())))
                    .put(FieldRelation.OR,
                            (q, p) -> q.should(QueryBuilders.boolQuery().mustNot(QueryBuilders.matchQuery(p.getFirst(), p.getSecond()))))
                    .build())
            // IS_EMPTY
            .put(QueryOP.IS_EMPTY, ImmutableMap.<FieldRelation, BiConsumer<BoolQueryBuilder, Pair<String, Object>>>builder()
                    .put(FieldRelation.AND,
                            (q, p) ->
                                    q.must(QueryBuilders.termQuery(StringUtil.build(p.getFirst(), ".keyword"), "")))
                    .put(FieldRelation.OR,
                            (q, p) ->
                                    q.should(QueryBuilders.boolQuery().must(QueryBuilders.termQuery(StringUtil.build(p.getFirst(), ".keyword"), ""))))
                    .build())
            // NOTEMPTY
            .put(QueryOP.NOTEMPTY, ImmutableMap.<FieldRelation, BiConsumer<BoolQueryBuilder, Pair<String, Object>>>builder()
                    .put(FieldRelation.AND,
                            (q, p) ->
                                    q.mustNot(QueryBuilders.termQuery(StringUtil.build(p.getFirst(), ".keyword"), "")))
                    .put(FieldRelation.OR,
                            (q, p) ->
                                    q.should(QueryBuilders.boolQuery().mustNot(QueryBuilders.termQuery(StringUtil.build(p.getFirst(), ".keyword"), ""))))
                    .build())
            // notnull
            .put(QueryOP.NOTNULL, ImmutableMap.<FieldRelation, BiConsumer<BoolQueryBuilder, Pair<String, Object>>>builder()
                    .put(FieldRelation.AND,
                            (q, p) -> q.must(QueryBuilders.existsQuery(p.getFirst())))
                    .put(FieldRelation.OR,
                            (q, p) -> q.should(QueryBuilders.boolQuery().must(QueryBuilders.existsQuery(p.getFirst()))))
                    .build())
            // is null
            .put(QueryOP.IS_NULL, ImmutableMap.<FieldRelation, BiConsumer<BoolQueryBuilder, Pair<String, Object>>>builder()
                    .put(FieldRelation.AND,
                            (q, p) -> q.mustNot(QueryBuilders.existsQuery(p.getFirst())))
                    .put(FieldRelation.OR,
                            (q, p) -> q.should(QueryBuilders.boolQuery().mustNot(QueryBuilders.existsQuery(p.getFirst()))))
                    .build())
            // BETWEEN
            .put(QueryOP.BETWEEN, ImmutableMap.<FieldRelation, BiConsumer<BoolQueryBuilder, Pair<String, Object>>>builder()
                    .put(FieldRelation.AND,
                            (q, p) -> {
                                // BETWEEN needs both bounds at once, so the value must arrive as a
                                // List rather than a single object; any other type is rejected
                                // before a range query is built.
                                if (!(p.getSecond() instanceof List)) {
                                    // Raised inside the rule, so it propagates out of transSQL and
                                    // transfer to the caller unchanged.
                                    throw new IllegalArgumentException("the value of queryField must be List");
                                }
                                // Element 0 is the lower bound and element 1 the upper bound; a
                                // list with fewer than two elements fails at get with an
                                // IndexOutOfBoundsException, and elements beyond the second are
                                // ignored.
                                List<Object> objList = (List<Object>) p.getSecond();
                                // Both bounds are inclusive and passed as strings, so [10, 20]
                                // becomes gte "10" and lte "20", and Elasticsearch parses them by
                                // the field's mapped type.
                                q.must(QueryBuilders.rangeQuery(p.getFirst()).gte(objList.get(0).toString())
                                        .lte(objList.get(1).toString()));
                            })
                    .put(FieldRelation.OR,
                            (q, p) -> {
                                // Same List requirement as the AND variant; only the way the range
                                // joins the bool query differs.
                                if (!(p.getSecond() instanceof List)) {
                                    // Same failure as in the AND variant, raised before anything
                                    // is added to q.
                                    throw new IllegalArgumentException("the value of queryField must be List");
                                }
                                // Index 0 is the lower bound and index 1 the upper bound, as in
                                // the AND variant.
                                List<Object> objList = (List<Object>) p.getSecond();
                                // Wrapping the range in its own bool before adding it as a should
                                // clause keeps this OR branch shaped like every other OR rule,
                                // which transSQL later copies into the parent.
                                q.should(QueryBuilders.boolQuery().must(
                                        QueryBuilders.rangeQuery(p.getFirst()).gte(objList.get(0).toString())
                                                .lte(objList.get(1).toString())));
                            })
                    .build())
            .build();
    // Same operators as rules, used when isNeedKeyword is false. Term, terms, wildcard and
    // empty-string checks use the bare field name here. Range, exists and match queries use the
    // bare field in both maps.
    private static Map<QueryOP, Map<FieldRelation, BiConsumer<BoolQueryBuilder, Pair<String, Object>>>> rulesEmpty = ImmutableMap.<QueryOP, Map<FieldRelation, BiConsumer<BoolQueryBuilder, Pair<String, Object>>>>builder()
            // IN
            .put(QueryOP.IN, ImmutableMap.<FieldRelation, BiConsumer<BoolQueryBuilder, Pair<String, Object>>>builder()
                    .put(FieldRelation.AND,
                            (q, p) -> q.must(QueryBuilders.termsQuery(StringUtil.build(p.getFirst(), ""), (Collection<?>) p.getSecond())))
                    .put(FieldRelation.OR,
                            (q, p) -> q.should(QueryBuilders.boolQuery().must(QueryBuilders.termsQuery(StringUtil.build(p.getFirst(), ""), (Collection<?>) p.getSecond()))))
                    .build())
            // Not in
            .put(QueryOP.NOTIN, ImmutableMap.<FieldRelation, BiConsumer<BoolQueryBuilder, Pair<String, Object>>>builder()
                    .put(FieldRelation.AND,
                            (q, p) -> q.mustNot(QueryBuilders.termsQuery(StringUtil.build(p.getFirst(), ""), (Collection<?>) p.getSecond())))
                    .put(FieldRelation.OR,
                            (q, p) -> q.should(QueryBuilders.boolQuery().mustNot(QueryBuilders.termsQuery(StringUtil.build(p.getFirst(), ""), (Collection<?>) p.getSecond()))))
                    .build())
            // NOT_EQUAL
            .put(QueryOP.NOT_EQUAL, ImmutableMap.<FieldRelation, BiConsumer<BoolQueryBuilder, Pair<String, Object>>>builder()
                    .put(FieldRelation.AND,
                            (q, p) -> q.mustNot(QueryBuilders.termQuery(StringUtil.build(p.getFirst(), ""), p.getSecond())))
                    .put(FieldRelation.OR,
                            (q, p) -> q.should(QueryBuilders.boolQuery().mustNot(QueryBuilders.termQuery(StringUtil.build(p.getFirst(), ""), p.getSecond()))))
                    .build())
            // EQUAL
            .put(QueryOP.EQUAL, ImmutableMap.<FieldRelation, BiConsumer<BoolQueryBuilder, Pair<String, Object>>>builder()
                    .put(FieldRelation.AND,
                            (q, p) -> q.must(QueryBuilders.termQuery(StringUtil.build(p.getFirst(), ""), p.getSecond())))
                    .put(FieldRelation.OR,
                            (q, p) -> q.should(QueryBuilders.boolQuery().must(QueryBuilders.termQuery(StringUtil.build(p.getFirst(), ""), p.getSecond()))))
                    .build())
            // LESS
            .put(QueryOP.LESS, ImmutableMap.<FieldRelation, BiConsumer<BoolQueryBuilder, Pair<String, Object>>>builder()
                    .put(FieldRelation.AND,
                            (q, p) -> q.must(QueryBuilders.rangeQuery(p.getFirst()).lt(p.getSecond().toString())))
                    .put(FieldRelation.OR,
                            (q, p) -> q.should(QueryBuilders.boolQuery().must(QueryBuilders.rangeQuery(p.getFirst()).lt(p.getSecond().toString()))))
                    .build())
            // LESS_EQUAL
            .put(QueryOP.LESS_EQUAL, ImmutableMap.<FieldRelation, BiConsumer<BoolQueryBuilder, Pair<String, Object>>>builder()
                    .put(FieldRelation.AND,
                            (q, p) -> q.must(QueryBuilders.rangeQuery(p.getFirst()).lte(p.getSecond().toString())))
                    .put(FieldRelation.OR,
                            (q, p) -> q.should(QueryBuilders.boolQuery().must(QueryBuilders.rangeQuery(p.getFirst()).lte(p.getSecond().toString()))))
                    .build())
            // GREAT
            .put(QueryOP.GREAT, ImmutableMap.<FieldRelation, BiConsumer<BoolQueryBuilder, Pair<String, Object>>>builder()
                    .put(FieldRelation.AND,
                            (q, p) -> q.must(QueryBuilders.rangeQuery(p.getFirst()).gt(p.getSecond().toString())))
                    .put(FieldRelation.OR,
                            (q, p) -> q.should(QueryBuilders.boolQuery().must(QueryBuilders.rangeQuery(p.getFirst()).gt(p.getSecond().toString()))))
                    .build())
            // GREAT_EQUAL
            .put(QueryOP.GREAT_EQUAL, ImmutableMap.<FieldRelation, BiConsumer<BoolQueryBuilder, Pair<String, Object>>>builder()
                    .put(FieldRelation.AND,
                            (q, p) -> q.must(QueryBuilders.rangeQuery(p.getFirst()).gte(p.getSecond().toString())))
                    .put(FieldRelation.OR,
                            (q, p) -> q.should(QueryBuilders.boolQuery().must(QueryBuilders.rangeQuery(p.getFirst()).gte(p.getSecond().toString()))))
                    .build())
            // LEFT_LIKE
            .put(QueryOP.LEFT_LIKE, ImmutableMap.<FieldRelation, BiConsumer<BoolQueryBuilder, Pair<String, Object>>>builder()
                    .put(FieldRelation.AND,
                            (q, p) -> q.must(QueryBuilders.wildcardQuery(StringUtil.build(p.getFirst(), ""), StringUtil.build("*", p.getSecond()))))
                    .put(FieldRelation.OR,
                            (q, p) -> q.should(QueryBuilders.boolQuery().must(QueryBuilders.wildcardQuery(StringUtil.build(p.getFirst(), ""), StringUtil.build("*", p.getSecond())))))
                    .build())
            // RIGHT_LIKE
            .put(QueryOP.RIGHT_LIKE, ImmutableMap.<FieldRelation, BiConsumer<BoolQueryBuilder, Pair<String, Object>>>builder()
                    .put(FieldRelation.AND,
                            (q, p) -> q.must(QueryBuilders.wildcardQuery(StringUtil.build(p.getFirst(), ""), StringUtil.build(p.getSecond(), "*"))))
                    .put(FieldRelation.OR,
                            (q, p) -> q.should(QueryBuilders.boolQuery().must(QueryBuilders.wildcardQuery(StringUtil.build(p.getFirst(), ""), StringUtil.build(p.getSecond(), "*")))))
                    .build())
            // LIKE
            .put(QueryOP.LIKE, ImmutableMap.<FieldRelation, BiConsumer<BoolQueryBuilder, Pair<String, Object>>>builder()
                    .put(FieldRelation.AND,
                            (q, p) -> q.must(QueryBuilders.wildcardQuery(StringUtil.build(p.getFirst(), ""), StringUtil.build("*", p.getSecond(), "*"))))
                    .put(FieldRelation.OR,
                            (q, p) -> q.should(QueryBuilders.boolQuery().must(QueryBuilders.wildcardQuery(StringUtil.build(p.getFirst(), ""), StringUtil.build("*", p.getSecond(), "*")))))
                    .build())
            // NOTLIKE
            .put(QueryOP.NOTLIKE, ImmutableMap.<FieldRelation, BiConsumer<BoolQueryBuilder, Pair<String, Object>>>builder()
                    .put(FieldRelation.AND,
                            (q, p) -> q.mustNot(QueryBuilders.matchQuery(p.getFirst(), p.getSecond())))
                    .put(FieldRelation.OR,
                            (q, p) -> q.should(QueryBuilders.boolQuery().mustNot(QueryBuilders.matchQuery(p.getFirst(), p.getSecond()))))
                    .build())
            // IS_EMPTY
            .put(QueryOP.IS_EMPTY, ImmutableMap.<FieldRelation, BiConsumer<BoolQueryBuilder, Pair<String, Object>>>builder()
                    .put(FieldRelation.AND,
                            (q, p) ->
                                    q.must(QueryBuilders.termQuery(StringUtil.build(p.getFirst(), ""), "")))
                    .put(FieldRelation.OR,
                            (q, p) ->
                                    q.should(QueryBuilders.boolQuery().must(QueryBuilders.termQuery(StringUtil.build(p.getFirst(), ""), ""))))
                    .build())
            // NOTEMPTY
            .put(QueryOP.NOTEMPTY, ImmutableMap.<FieldRelation, BiConsumer<BoolQueryBuilder, Pair<String, Object>>>builder()
                    .put(FieldRelation.AND,
                            (q, p) ->
                                    q.mustNot(QueryBuilders.termQuery(StringUtil.build(p.getFirst(), ""), "")))
                    .put(FieldRelation.OR,
                            (q, p) ->
                                    q.should(QueryBuilders.boolQuery().mustNot(QueryBuilders.termQuery(StringUtil.build(p.getFirst(), ""), ""))))
                    .build())
            // notnull
            .put(QueryOP.NOTNULL, ImmutableMap.<FieldRelation, BiConsumer<BoolQueryBuilder, Pair<String, Object>>>builder()
                    .put(FieldRelation.AND,
                            (q, p) -> q.must(QueryBuilders.existsQuery(p.getFirst())))
                    .put(FieldRelation.OR,
                            (q, p) -> q.should(QueryBuilders.boolQuery().must(QueryBuilders.existsQuery(p.getFirst()))))
                    .build())
            // is null
            .put(QueryOP.IS_NULL, ImmutableMap.<FieldRelation, BiConsumer<BoolQueryBuilder, Pair<String, Object>>>builder()
                    .put(FieldRelation.AND,
                            (q, p) -> q.mustNot(QueryBuilders.existsQuery(p.getFirst())))
                    .put(FieldRelation.OR,
                            (q, p) -> q.should(QueryBuilders.boolQuery().mustNot(QueryBuilders.existsQuery(p.getFirst()))))
                    .build())
            // BETWEEN
            .put(QueryOP.BETWEEN, ImmutableMap.<FieldRelation, BiConsumer<BoolQueryBuilder, Pair<String, Object>>>builder()
                    .put(FieldRelation.AND,
                            (q, p) -> {
                                // Same List contract as the BETWEEN rule in the keyword table;
                                // range queries never take a suffix, so this entry behaves
                                // identically there and here.
                                if (!(p.getSecond() instanceof List)) {
                                    // Thrown when the value is a single object, e.g. a plain
                                    // string, instead of a two-element list.
                                    throw new IllegalArgumentException("the value of queryField must be List");
                                }
                                // Lower bound at index 0, upper bound at index 1; a shorter list
                                // throws when get is called.
                                List<Object> objList = (List<Object>) p.getSecond();
                                // Inclusive range on the bare field name, bounds converted with
                                // toString.
                                q.must(QueryBuilders.rangeQuery(p.getFirst()).gte(objList.get(0).toString())
                                        .lte(objList.get(1).toString()));
                            })
                    .put(FieldRelation.OR,
                            (q, p) -> {
                                // OR variant of the bare-field BETWEEN rule; the value check
                                // matches the AND variant.
                                if (!(p.getSecond() instanceof List)) {
                                    // Same rejection message as every other BETWEEN rule.
                                    throw new IllegalArgumentException("the value of queryField must be List");
                                }
                                // Same two-element list layout as the AND variant.
                                List<Object> objList = (List<Object>) p.getSecond();
                                // The range sits inside its own bool so it can be added as a
                                // single should clause.
                                q.should(QueryBuilders.boolQuery().must(
                                        QueryBuilders.rangeQuery(p.getFirst()).gte(objList.get(0).toString())
                                                .lte(objList.get(1).toString())));
                            })
                    .build())
            .build();
    // Fallback suffix when a field type is absent from the suffix maps, e.g. a type "text" gives
    // the bare field name.
    private static final String EMPTY = "";
    private static final String WILDCARD = "*";
    private static final String KEYWORD = ".keyword";


    // Passes a null fieldTypeMap, so every sort and group field is treated as varchar and gets
    // ".keyword" when isNeedKeyword is true.
    public static IbpsSearchRequest transfer(String[] index, String[] type, QueryFilter queryFilter, boolean isNeedKeyword) {
        return transfer(index, type, queryFilter, null, isNeedKeyword);
    }
    // Builds the request in a fixed order: paging, sort, query, source filtering, grouping
    // aggregation, then the PageResult. Each part is only set when the filter supplies it, so an
    // empty filter yields a request with Elasticsearch defaults for every part.
    public static IbpsSearchRequest transfer(String[] index, @Deprecated String[] type, QueryFilter queryFilter, Map<String, String> fieldTypeMap, boolean isNeedKeyword) {
        // Index names are lowercased before use because Elasticsearch index names must be
        // lowercase; a mixed-case name from the caller would otherwise be rejected.
        SearchRequest request = new SearchRequest(toLowerCase(index));
        // One source builder collects every part below and is attached to the request only at the
        // end.
        SearchSourceBuilder sourceBuilder = SearchSourceBuilder.searchSource();
        // Without a page the request keeps Elasticsearch's default from and size (0 and 10).
        if (Objects.nonNull(queryFilter.getPage())) {
            // The page's start index becomes the hit offset, e.g. page 3 with size 20 would start
            // at 40 if getStartIndex computes (pageNo - 1) * pageSize.
            sourceBuilder.from(queryFilter.getPage().getStartIndex());
            // Page size caps the number of hits returned.
            sourceBuilder.size(queryFilter.getPage().getPageSize());
        }
        // Sorts are added in list order, so the first entry is the primary sort key and later ones
        // break ties.
        if (Collections.isNotEmpty(queryFilter.getFieldSortList())) {
            // Each sort field is resolved to a concrete index field by lowercasing it and
            // appending a suffix chosen from its column type.
            queryFilter.getFieldSortList().forEach(fieldSort -> {
                // Lowercased to match index field names; the fieldTypeMap lookup below uses this
                // lowercased name, so the map's keys must be lowercase to be found.
                String fieldName = fieldSort.getField().toLowerCase();
                // The keyword flag picks the suffix table; with false every type resolves to an
                // empty suffix.
                Map<String, String> suffixRules = isNeedKeyword ? fieldTypeRules : fieldTypeRulesEmpty;
                // 未提供字段类型时按 varchar 处理
                String fieldType = Objects.isNull(fieldTypeMap) ? "varchar" : fieldTypeMap.getOrDefault(fieldName, "varchar");
                // Example: "Name" with no type entry is varchar and becomes "name.keyword" when
                // isNeedKeyword is true; "CreateTime" mapped to "datetime" stays "createtime".
                fieldName = StringUtil.build(fieldName, suffixRules.getOrDefault(fieldType, EMPTY));
                // The direction enum's name must equal a SortOrder constant (ASC or DESC); any
                // other name makes SortOrder.valueOf throw IllegalArgumentException.
                sourceBuilder.sort(fieldName, SortOrder.valueOf(fieldSort.getDirection().name()));
            });
        }
        // A query is only set when there is at least one where clause; otherwise no query is
        // attached, which Elasticsearch treats as match_all.
        if (Objects.nonNull(queryFilter.getFieldLogic()) && Collections.isNotEmpty(queryFilter.getFieldLogic().getWhereClauses())) {
            // This outer bool is the root: the top-level group is attached to it by transSQL
            // according to the group's own relation.
            BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery();
            // With an AND top relation the whole group becomes one must clause of the root; with
            // OR its clauses are spread out as should clauses of the root; with NOT it becomes one
            // must_not clause.
            transSQL(queryFilter.getFieldLogic(), queryBuilder, queryFilter.getFieldLogic().getFieldRelation(), isNeedKeyword);
            // The root bool is attached after transSQL returns, because transSQL fills it in
            // place.
            sourceBuilder.query(queryBuilder);
        }
        // Only the listed fields are returned in _source; excludes are passed as null so nothing
        // is explicitly excluded.
        if (Objects.nonNull(queryFilter.getFieldFetchList()) && Collections.isNotEmpty(queryFilter.getFieldFetchList())) {
            // The filter turns its fetch list into the string array that fetchSource expects.
            sourceBuilder.fetchSource(queryFilter.toFieldFetchArray(), null);
        }
        // Grouping is done with a composite aggregation instead of a SQL-style GROUP BY; each
        // group field becomes one terms source, in list order.
        if (Objects.nonNull(queryFilter.getFieldGroupList()) && Collections.isNotEmpty(queryFilter.getFieldGroupList())) {
            // Sources are collected first because the composite builder takes the whole list in
            // its constructor.
            List<CompositeValuesSourceBuilder<?>> sources = new ArrayList<>();
            // Each group field is resolved to a concrete index field the same way as the sort
            // fields.
            queryFilter.getFieldGroupList().forEach(fieldGroup -> {
                // Lowercased both for the index field and for the fieldTypeMap key lookup.
                String fieldName = fieldGroup.toLowerCase();
                // Same table choice as for sorting, so sort and group fields always resolve to the
                // same index field.
                Map<String, String> suffixRules = isNeedKeyword ? fieldTypeRules : fieldTypeRulesEmpty;
                // 未提供字段类型时按 varchar 处理
                String fieldType = Objects.isNull(fieldTypeMap) ? "varchar" : fieldTypeMap.getOrDefault(fieldName, "varchar");
                // E.g. group field "Dept" without a type entry resolves to "dept.keyword" with
                // keywords on, or "dept" with keywords off.
                String field = StringUtil.build(fieldName, suffixRules.getOrDefault(fieldType, EMPTY));
                // The source is named by the bare lowercased field while it reads from the
                // suffixed field, so bucket keys appear without ".keyword". missingBucket(true)
                // puts documents lacking the field into a bucket with a null key instead of
                // dropping them.
                TermsValuesSourceBuilder terms = new TermsValuesSourceBuilder(fieldName).field(field).missingBucket(true);
                // The source list order sets the order of the composite key's parts.
                sources.add(terms);
            });
            // Result readers must look up this aggregation by the name "data_buckets".
            CompositeAggregationBuilder composite = new CompositeAggregationBuilder("data_buckets", sources);
            // The page size sets how many composite buckets come back in one response.
            composite.size(queryFilter.getPage().getPageSize());
            // The aggregation is added alongside any query, so buckets are built only from
            // matching documents.
            sourceBuilder.aggregation(composite);
            // Total hit counting is switched off when grouping, so the response does not report an
            // exact hit total.
            sourceBuilder.trackTotalHits(false);
        }
        // Attached after every part above has been configured on the source builder.
        request.source(sourceBuilder);

        // Carries the requested page number and page size alongside the request; with no page it
        // stays as constructed.
        PageResult pageResult = new PageResult();
        // Mirrors the paging check above so the PageResult and the request agree on the page.
        if (Objects.nonNull(queryFilter.getPage())) {
            // The page number, not the start index, is recorded here.
            pageResult.setPage(queryFilter.getPage().getPageNo());
            // Limit equals the size given to the request.
            pageResult.setLimit(queryFilter.getPage().getPageSize());
        }
        // Bundles the finished request with its PageResult for the caller.
        return new IbpsSearchRequest(request, pageResult);
    }

    // Recursively translates one FieldLogic group. Its clauses are built into a fresh bool, and
    // that bool is then joined into baseQueryBuilder according to relation. Subgroups recurse with
    // this group's bool as their base, so nesting depth follows the FieldLogic tree.
    private static QueryBuilder transSQL(FieldLogic fieldLogic, BoolQueryBuilder baseQueryBuilder, FieldRelation relation, boolean isNeedKeyword) {
        // A separate bool per group keeps this group's clauses apart from the parent's until the
        // relation switch decides how to merge them.
        BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery();
        // Chosen once per call and passed down, so every level of the tree uses the same keyword
        // mode.
        Map<QueryOP, Map<FieldRelation, BiConsumer<BoolQueryBuilder, Pair<String, Object>>>> operatorRules = isNeedKeyword ? rules : rulesEmpty;
        // Clauses are handled in list order; each is either a single field condition or a nested
        // group.
        fieldLogic.getWhereClauses().forEach(whereClause -> {
            // A field condition is turned into exactly one clause via the rule table.
            if (whereClause instanceof DefaultQueryField) {
                // The cast is safe only because of the instanceof check above.
                DefaultQueryField queryField = (DefaultQueryField) whereClause;
                // The field's own relation decides whether its clause goes in as must/must_not
                // (AND) or as a wrapped should (OR).
                FieldRelation fieldRelation = queryField.getFieldRelation();
                // Any operator missing from the table is rejected before lookup, with the
                // operator's symbol in the message.
                if (!operatorRules.containsKey(queryField.getCompare())) {
                    // The message template is formatted with the operator's op() text, and the
                    // same text is passed again as an argument.
                    throw new BaseException(StateEnum.ILLEGAL_UNSUPPORTED_OPERATION.getCode(), String.format(StateEnum.ILLEGAL_UNSUPPORTED_OPERATION.getText(), queryField.getCompare().op()), queryField.getCompare().op());
                }
                // Every operator in both tables has entries only for AND and OR.
                Map<FieldRelation, BiConsumer<BoolQueryBuilder, Pair<String, Object>>> relationRules = operatorRules.get(queryField.getCompare());
                // Selects the AND or OR variant of the operator's rule.
                BiConsumer<BoolQueryBuilder, Pair<String, Object>> rule = relationRules.get(fieldRelation);
                // The field name is lowercased and paired with the condition's resolved value.
                // Example: field "Name", LIKE, AND, value "ab", keywords on gives must wildcard
                // "name.keyword" = "*ab*".
                rule.accept(queryBuilder, Pair.of(queryField.getField().toLowerCase(), queryField.getRealValue()));
            } else if (whereClause instanceof DefaultFieldLogic) {
                // A nested group carries its own relation, which decides how it attaches to this
                // group.
                DefaultFieldLogic subFieldLogic = (DefaultFieldLogic) whereClause;
                // Recursion adds the subgroup into this group's bool, not into the parent, so
                // nesting is preserved.
                transSQL(subFieldLogic, queryBuilder, subFieldLogic.getFieldRelation(), isNeedKeyword);
            }
        });
        // The group's relation decides how it joins the outer bool. OR turns each clause of the
        // group into a should clause of the outer bool, a must_not clause wrapped in a bool of its
        // own. AND adds the whole group as one must clause, and NOT adds it as one must_not
        // clause. Any other relation attaches nothing.
        switch (relation) {
            // OR flattens this group into the parent as should clauses instead of nesting it as
            // one clause.
            case OR:
                // Each must clause of the group becomes its own should clause of the parent, so
                // the clauses are alternatives there.
                for (QueryBuilder must : queryBuilder.must()) {
                    baseQueryBuilder.should(must);
                }
                // Should clauses, already wrapped per field by the OR rules, are copied across as
                // they are.
                queryBuilder.should().forEach(baseQueryBuilder::should);
                // A must_not cannot stand alone as a should, so each one is wrapped in a bool of
                // its own whose only clause is that must_not.
                queryBuilder.mustNot().forEach(mustNot -> baseQueryBuilder.should(QueryBuilders.boolQuery().mustNot(mustNot)));
                break;
            // AND keeps the group intact as one required clause of the parent.
            case AND:
                // The whole group bool is nested, so its must, should and must_not clauses keep
                // their meaning inside it.
                baseQueryBuilder.must(queryBuilder);
                break;
            // NOT excludes documents that match the group as a whole.
            case NOT:
                // The group bool is nested as one must_not clause of the parent.
                baseQueryBuilder.mustNot(queryBuilder);
                break;
            // Any other relation leaves the parent unchanged, so the group's clauses have no
            // effect.
            default:
                break;
        }
        // baseQueryBuilder is filled in place; the returned reference is that same builder.
        return baseQueryBuilder;
    }

    /**
     * 将数组转成小写
     */
    private static String[] toLowerCase(String[] names) {
        // A new array is returned and the caller's array is left as it was; a null array or null
        // element throws NullPointerException.
        String[] result = new String[names.length];
        // Names keep their positions, so the index order given by the caller is unchanged.
        for (int i = 0; i < names.length; i++) {
            // Lowercasing uses the default locale of String.toLowerCase().
            result[i] = names[i].toLowerCase();
        }
        // Same length as the input; an empty input gives an empty array.
        return result;
    }
}
