/*
 * Each log call reads its category's minimum level and appender list under the instance lock,
 * copies the list, and writes outside the lock. A category with no list yet gets one holding a
 * logcat appender on first use, and any call that looks up the list, including a plain log call,
 * creates it. Appenders are chosen by name, and adding one replaces an existing one of the same
 * name in that category. NotifyLogAppender turns lines into push messages through PushEngine, with
 * a thread-local flag so that logging done during its own send on that thread is not sent again.
 */
package com.syvonix.utils;

import android.util.Log;

import com.syvonix.service.db.PushMessage;
import com.syvonix.service.push.PushEngine;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Categorised logger. Levels: below 10000 trace, 10000 debug, 20000 info, 30000 warn, 40000 error,
 * 50000 fatal. A line is written to each appender of its category when logging is enabled and its
 * level is at least the category's level (default INFO).
 */
public class CTLog {
	private static final CTLog INSTANCE = new CTLog();
	// index * 10000 is the level of each name
	private static final List<String> NAMES = Arrays.asList("TRACE", "DEBUG", "INFO", "WARN", "ERROR", "FATAL");

	private boolean enabled = true;
	private final Map<String, Integer> levels = new HashMap<String, Integer>();
	private final Map<String, List<Appender>> appenders = new HashMap<String, List<Appender>>();
	// set while a NotifyLogAppender sends, so logging done by the send is not sent again
	private static final ThreadLocal<Boolean> sending = new ThreadLocal<Boolean>();

	public static CTLog getInstance() {
		return INSTANCE;
	}

	public void log(String category, int level, String msg) {
		List<Appender> targets;
		synchronized (this) {
			Integer min = levels.get(category);
			// An unset category defaults to 20000, so a 10000 line in it is dropped.
			if (!enabled || level < (min == null ? 20000 : min)) {
				return;
			}
			// Writing from a copy lets appenders be added or removed while this call writes.
			targets = new ArrayList<Appender>(appendersOf(category));
		}
		for (Appender a : targets) {
			a.write(category, level, String.valueOf(msg));
		}
	}

	public synchronized void enableLogging(boolean enable) {
		enabled = enable;
	}

	public void setLevel(String name, String level) {
		// Names match case-insensitively: "warn" is index 3, giving 30000; an unknown name only
		// logs a warning and leaves the level as it was.
		int i = NAMES.indexOf(level.toUpperCase());
		if (i < 0) {
			log("shell", 30000, "Unknown log level: " + level);
			return;
		}
		synchronized (this) {
			levels.put(name, i * 10000);
		}
	}

	public synchronized String getLevel(String name) {
		Integer l = levels.get(name);
		// Clamped to the six names: 45000 gives index 4, "ERROR".
		return l == null ? "INFO" : NAMES.get(Math.max(0, Math.min(5, l / 10000)));
	}

	public void addAppender(String name, String appenderName, JSONObject options) {
		Appender a;
		if ("LogcatAppender".equals(appenderName)) {
			a = new LogcatAppender();
		} else if ("NotifyLogAppender".equals(appenderName)) {
			a = new NotifyLogAppender(options);
		} else {
			log("shell", 30000, "Unknown log appender: " + appenderName);
			return;
		}
		synchronized (this) {
			// Removing first keeps at most one appender per name in a category; re-adding
			// LogcatAppender replaces the default one.
			removeAppender(name, appenderName);
			appendersOf(name).add(a);
		}
	}

	public synchronized void removeAppender(String name, String appenderName) {
		List<Appender> list = appendersOf(name);
		// Walking backwards keeps removals from shifting the entries still to be checked.
		for (int i = list.size() - 1; i >= 0; i--) {
			if (list.get(i).name.equals(appenderName)) {
				list.remove(i);
			}
		}
	}

	public synchronized void removeAllAppenders(String name) {
		appendersOf(name).clear();
	}

	public synchronized JSONArray getAppenders(String name) {
		JSONArray result = new JSONArray();
		for (Appender a : appendersOf(name)) {
			result.put(a.name);
		}
		return result;
	}

	private List<Appender> appendersOf(String name) {
		List<Appender> list = appenders.get(name);
		if (list == null) {
			list = new ArrayList<Appender>();
			// The default logcat appender is added on first touch, so a category is never silent
			// unless its appenders are removed.
			list.add(new LogcatAppender());
			appenders.put(name, list);
		}
		return list;
	}

	private abstract static class Appender {
		final String name;

		Appender(String name) {
			this.name = name;
		}

		abstract void write(String category, int level, String msg);
	}

	private static class LogcatAppender extends Appender {
		LogcatAppender() {
			super("LogcatAppender");
		}

		@Override
		void write(String category, int level, String msg) {
			// VERBOSE(2) for trace up to ASSERT(7) for fatal
			Log.println(Math.max(Log.VERBOSE, Math.min(Log.ASSERT, Log.VERBOSE + level / 10000)), category, msg);
		}
	}

	private static class NotifyLogAppender extends Appender {
		private final JSONObject options;

		NotifyLogAppender(JSONObject options) {
			super("NotifyLogAppender");
			this.options = options;
		}

		@Override
		void write(String category, int level, String msg) {
			// While this thread is sending, nested log calls that reach this appender return at
			// once instead of queuing another message.
			if (sending.get() != null) {
				return;
			}
			sending.set(Boolean.TRUE);
			try {
				JSONObject content = new JSONObject();
				content.put("verb", "logmessage");
				content.put("name", category);
				content.put("level", level);
				content.put("message", msg);
				// Options must hold responseChannel and responseSubchannel; if either is missing,
				// the exception is caught and reported to logcat only.
				PushMessage pm = PushMessage.createNewPushMessage(options.getString("responseChannel"),
						options.getString("responseSubchannel"), content.toString());
				PushEngine.get().sendPushMessage(pm);
			} catch (Exception e) {
				Log.w("CTLog", "NotifyLogAppender failed: " + e);
			} finally {
				// Cleared in finally so a failed send cannot leave this thread's appender
				// silenced.
				sending.remove();
			}
		}
	}
}
