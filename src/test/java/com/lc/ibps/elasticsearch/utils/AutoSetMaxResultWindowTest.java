/*
 * Checks ElasticsearchUtil.autoSetMaxResultWindow: with the feature off no auto-set thread
 * appears, and with it on a scheduled run sets index.max_result_window on matching indices and the
 * transient search.max_buckets cluster setting. It runs against two hosts, one that refuses
 * connections and then the live node, and polls the node for the new values.
 */
package com.lc.ibps.elasticsearch.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.framework.validation.IConcurrentCollectionManager;
import com.lc.ibps.elasticsearch.EmbeddedElasticsearch;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpHost;
import org.elasticsearch.action.admin.cluster.settings.ClusterGetSettingsRequest;
import org.elasticsearch.action.admin.indices.settings.get.GetSettingsRequest;
import org.elasticsearch.client.RequestOptions;
import org.junit.jupiter.api.Test;
import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.StandardEnvironment;

/**
 * Needs Redis on 127.0.0.1:6379. The first run comes one minute after scheduling.
 */
class AutoSetMaxResultWindowTest {
	@Test
	void scheduledRunRaisesTheLimitsOnEveryHostThatAnswers() throws Exception {
		GenericApplicationContext elasticsearch = EmbeddedElasticsearch.start();
		ElasticsearchUtil.createIndex("autoset_a");
		Config config = new Config();
		config.useSingleServer().setAddress("redis://127.0.0.1:6379");
		RedissonClient redisson = Redisson.create(config);
		// A child context sees the node's beans and adds AppUtil and a Redisson-backed
		// IConcurrentCollectionManager; its refresh points AppUtil's static context at this child.
		GenericApplicationContext context = new GenericApplicationContext(elasticsearch);
		context.registerBean(AppUtil.class);
		context.registerBean(IConcurrentCollectionManager.class, () -> () -> redisson);
		context.refresh();
		int refused;
		// Binding port 0 picks a free port, and closing the socket leaves nothing listening there,
		// so requests to the first host are refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			refused = socket.getLocalPort();
		}
		HttpHost[] hosts = {new HttpHost("127.0.0.1", refused, "http"), new HttpHost("127.0.0.1", EmbeddedElasticsearch.HTTP_PORT, "http")};
		Map<String, Object> properties = new HashMap<>();
		StandardEnvironment env = new StandardEnvironment();
		// The map source reads the live map and comes first, so later puts change what this same
		// environment returns, ahead of system properties.
		env.getPropertySources().addFirst(new MapPropertySource("test", properties));
		try {
			properties.put("com.lc.db.elasticsearch.auto-set.enabled", "false");
			ElasticsearchUtil.autoSetMaxResultWindow(env, hosts);
			// With the feature disabled the call must not start the scheduler, so no thread in the
			// JVM may carry an auto-set name.
			assertFalse(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().startsWith("auto-set")));

			properties.put("com.lc.db.elasticsearch.auto-set.enabled", "true");
			properties.put("com.lc.db.elasticsearch.auto-set.interval", "60");
			properties.put("com.lc.db.elasticsearch.auto-set-max-result-window.value", "123456");
			properties.put("com.lc.db.elasticsearch.auto-set-max-result-window.index-pattern", "autoset_*");
			properties.put("com.lc.db.elasticsearch.auto-set-max-buckets.value", "54321");
			ElasticsearchUtil.autoSetMaxResultWindow(env, hosts);
			String window = null;
			String buckets = null;
			// Polls every two seconds for at most 100 seconds and stops once the cluster setting
			// shows up; the index setting is read in the same pass.
			for (long end = System.currentTimeMillis() + 100_000; System.currentTimeMillis() < end && buckets == null; Thread.sleep(2000)) {
				window = ElasticsearchUtil.client().indices().getSettings(new GetSettingsRequest().indices("autoset_a"), RequestOptions.DEFAULT)
						.getSetting("autoset_a", "index.max_result_window");
				buckets = ElasticsearchUtil.client().cluster().getSettings(new ClusterGetSettingsRequest(), RequestOptions.DEFAULT)
						.getTransientSettings().get("search.max_buckets");
			}
			assertEquals("123456", window);
			assertEquals("54321", buckets);
		} finally {
			// Points AppUtil back at the node's context, because other test classes in the same
			// JVM look up beans through it.
			new AppUtil().setApplicationContext(elasticsearch);
			redisson.shutdown();
		}
	}
}
