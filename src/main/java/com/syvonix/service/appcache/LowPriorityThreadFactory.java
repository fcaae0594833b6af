/*
 * Builds threads for an executor: each one is a daemon, so it does not keep the process alive, and
 * runs at the priority given to the constructor.
 */
package com.syvonix.service.appcache;

import java.util.concurrent.ThreadFactory;

/**
 * Makes daemon threads running at the given priority.
 */
public class LowPriorityThreadFactory implements ThreadFactory {
	private final int priority;

	public LowPriorityThreadFactory(int priority) {
		this.priority = priority;
	}

	@Override
	public Thread newThread(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.setPriority(priority);
		return t;
	}
}
