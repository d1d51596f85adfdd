/*
 * Gives one lazily created, process-wide executor whose threads are daemons, so they never keep
 * the JVM alive. submit calls job.start() on the submitting thread, then runs runJob on a pooled
 * thread.
 */
package com.brirotec.dm;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The shared pool of daemon threads that runs Jobs.
 */
public class ThreadPool {
	private static ThreadPool instance;
	private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "ThreadPool");
		t.setDaemon(true);
		return t;
	});

	public static synchronized ThreadPool instance() {
		if (instance == null) {
			instance = new ThreadPool();
		}
		return instance;
	}

	public void submit(Job job) {
		job.start();
		executor.execute(job::runJob);
	}
}
