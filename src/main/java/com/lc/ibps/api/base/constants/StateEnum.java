/*
 * Status codes with message templates for the Elasticsearch utilities; 601xxxx codes mark system
 * errors and 602xxxx unsupported operations, and a text holding %s takes one argument, such as an
 * entity class or an operation name.
 */
package com.lc.ibps.api.base.constants;

/**
 * 状态码
 */
public enum StateEnum {
	ERROR_SYSTEM_NOTFOUND_ELASTICSEARCHRESTTEMPLATE(6010001, "未找到ElasticsearchRestTemplate"),
	ERROR_SYSTEM_NOTFOUND_RESTHIGHLEVELCLIENT(6010002, "未找到RestHighLevelClient"),
	ERROR_SYSTEM_HASNT_ANNOTATION_OF_DOCUMENT(6010003, "实体类[%s]没有@Document注解"),
	ERROR_SYSTEM_SEARCHRESPONSE_NULL(6010004, "搜索结果为空"),
	ILLEGAL_UNSUPPORTED_OPERATION(6020001, "不支持的操作[%s]");

	private final int code;
	private final String text;

	StateEnum(int code, String text) {
		this.code = code;
		this.text = text;
	}

	public int getCode() {
		return code;
	}

	public String getText() {
		return text;
	}
}
