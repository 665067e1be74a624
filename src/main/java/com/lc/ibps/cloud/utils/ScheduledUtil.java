/*
 * Runs a job at a fixed rate on a new executor that the caller keeps and must shut down to stop
 * it.
 */
package com.lc.ibps.cloud.utils;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

/**
 * 定时任务工具
 */
public class ScheduledUtil {
	/**
	 * 创建线程池，初始延迟后按固定频率执行
	 * @param corePoolSize 核心线程数
	 * @param name 线程名称
	 */
	public static ScheduledThreadPoolExecutor createAndRunningScheduledThreadPoolExecutor(int corePoolSize, String name, long initialDelay, long period, TimeUnit unit, Function<Void, Void> execution) {
		AtomicInteger count = new AtomicInteger();
		// Threads are named name-1, name-2 and so on and are daemons, so they do not keep the JVM
		// alive.
		ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(corePoolSize, r -> {
			Thread thread = new Thread(r, name + "-" + count.incrementAndGet());
			thread.setDaemon(true);
			return thread;
		});
		// The function receives null; an exception thrown from it stops all later runs, as
		// scheduleAtFixedRate does.
		executor.scheduleAtFixedRate(() -> execution.apply(null), initialDelay, period, unit);
		return executor;
	}
}
