package com.obdato.mblog.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The app's shared worker threads. The pool grows as needed, so a task that blocks (a network
 * request, an XMPP login) never holds up the others.
 */
public class ThreadPoolUtil {
	private static final ExecutorService sPool = Executors.newCachedThreadPool();

	public static void execute(Runnable task) {
		sPool.execute(task);
	}

	public static Future<?> submit(Runnable task) {
		return sPool.submit(task);
	}
}
