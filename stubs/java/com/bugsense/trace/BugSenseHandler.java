package com.bugsense.trace;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for a crash-reporting service client: keeps the extra crash data in memory and sends
 * nothing.
 */
public class BugSenseHandler {
	private static final Map<String, String> EXTRA_DATA = new ConcurrentHashMap<String, String>();

	public static void addCrashExtraData(String key, String value) {
		EXTRA_DATA.put(key, value);
	}
}
