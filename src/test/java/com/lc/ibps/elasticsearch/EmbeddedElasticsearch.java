/*
 * Test fixture that runs one Elasticsearch node inside the JVM together with a Spring context
 * wired to it, which every test class can ask for, while stop closes both so that the next start
 * builds them afresh. Tests reach the node through AppUtil, whose static context is set when the
 * context is refreshed.
 */
package com.lc.ibps.elasticsearch;

import com.lc.ibps.base.core.util.AppUtil;

import java.io.File;
import java.util.Collections;

import org.apache.http.HttpHost;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.node.InternalSettingsPreparer;
import org.elasticsearch.node.Node;
import org.elasticsearch.transport.Netty4Plugin;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.data.elasticsearch.core.ElasticsearchRestTemplate;
import org.springframework.util.FileSystemUtils;

/**
 * An Elasticsearch 7.17 node in this process on 127.0.0.1, and the Spring context an application
 * gives the library: AppUtil, a RestHighLevelClient and an ElasticsearchRestTemplate.
 */
public class EmbeddedElasticsearch {
	public static final int HTTP_PORT = 9250;

	private static Node node;
	private static GenericApplicationContext context;

	/**
	 * Starts the node and the context once for this JVM.
	 */
	public static synchronized GenericApplicationContext start() throws Exception {
		if (context != null) {
			return context;
		}
		// Redisson may have fixed netty's processor count already in this JVM.
		System.setProperty("es.set.netty.runtime.available.processors", "false");
		File home = new File("target/elasticsearch");
		// Clearing the home directory drops any data left by an earlier run, so each JVM starts
		// with no indices.
		FileSystemUtils.deleteRecursively(home);
		// The disk threshold is turned off so shards are still allocated when the machine's disk
		// is nearly full.
		Settings settings = Settings.builder()
				.put("path.home", home.getAbsolutePath())
				.put("cluster.name", "back-end-test")
				.put("node.name", "node-1")
				.put("discovery.type", "single-node")
				.put("network.host", "127.0.0.1")
				.put("http.port", HTTP_PORT)
				.put("cluster.routing.allocation.disk.threshold_enabled", false)
				.build();
		// The anonymous subclass reaches Node's protected constructor that takes plugin classes;
		// Netty4Plugin provides the HTTP layer the REST client talks to.
		node = new Node(InternalSettingsPreparer.prepareEnvironment(settings, Collections.emptyMap(), null, () -> "node-1"),
				Collections.singletonList(Netty4Plugin.class), true) {
		};
		node.start();
		context = new GenericApplicationContext();
		context.registerBean(AppUtil.class);
		context.registerBean(RestHighLevelClient.class,
				() -> new RestHighLevelClient(RestClient.builder(new HttpHost("127.0.0.1", HTTP_PORT, "http"))));
		// The supplier runs during refresh and takes the client bean from the same context, so the
		// template and direct client calls share one client.
		context.registerBean(ElasticsearchRestTemplate.class,
				() -> new ElasticsearchRestTemplate(context.getBean(RestHighLevelClient.class)));
		context.refresh();
		return context;
	}

	/**
	 * Call only after start; clearing the field lets a later start create a new node and context.
	 */
	public static synchronized void stop() throws Exception {
		context.close();
		node.close();
		context = null;
	}
}
