/*
 * start clears a finished flag under the job's lock. runJob sets the flag again and wakes all
 * waiters even when run throws, and join waits until the flag is set. Since the flag starts true,
 * join on a job that was never started returns at once.
 */
package com.brirotec.dm;

/**
 * A task run by the ThreadPool. It can be submitted again once it ended; join waits for the end.
 */
public abstract class Job implements Runnable {
	private boolean finished = true;

	synchronized void start() {
		finished = false;
	}

	void runJob() {
		try {
			run();
		} finally {
			synchronized (this) {
				finished = true;
				notifyAll();
			}
		}
	}

	/** Waits until the job, as last submitted, has ended. */
	public synchronized void join() throws InterruptedException {
		while (!finished) {
			wait();
		}
	}
}
