/*
 * Checks CTLog both through its Cordova plugin and directly: levels set per name, the global
 * on/off switch, and an appender that turns log entries into outgoing push messages. Output is
 * read back from Robolectric's ShadowLog by tag and exact message. The after-step turns logging
 * back on, since CTLog.getInstance is shared across tests.
 */
package com.syvonix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syvonix.dwblive.MDesignShellActivity;
import com.syvonix.service.db.NotificationsDB;
import com.syvonix.service.db.PushMessage;
import com.syvonix.stubs.AndroidHost;
import com.syvonix.utils.CTLog;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

public class LogTest extends HostBase {

	@After
	public void enableAgain() {
		CTLog.getInstance().enableLogging(true);
	}

	/**
	 * True only if some entry under tag has exactly msg as its text.
	 */
	private static boolean logged(String tag, String msg) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			if (msg.equals(item.msg)) {
				return true;
			}
		}
		return false;
	}

	/** The app's own plugin manager runs the Log plugin; its actions reach CTLog. */
	@Test
	public void logPluginLogsDisablesAndEnables() throws Exception {
		AndroidHost.startService(app);
		MDesignShellActivity activity = Robolectric.buildActivity(MDesignShellActivity.class).setup().get();
		List<PluginResult> results = new ArrayList<PluginResult>();
		// The arguments are name, numeric level and message. Level 30000 passes the default
		// threshold, as 20000 already does for lvA below, so only the disable step can hide "two".
		results.addAll(exec(activity, "Log", "log", "['plugin', 30000, 'one']"));
		results.addAll(exec(activity, "Log", "disable", "[]"));
		results.addAll(exec(activity, "Log", "log", "['plugin', 30000, 'two']"));
		results.addAll(exec(activity, "Log", "enable", "[]"));
		results.addAll(exec(activity, "Log", "log", "['plugin', 30000, 'three']"));
		assertTrue(logged("plugin", "one"));
		assertFalse(logged("plugin", "two"));
		assertTrue(logged("plugin", "three"));
		// Each of the five actions, log calls and switches alike, answers once with OK.
		assertEquals(5, results.size());
		for (PluginResult r : results) {
			assertEquals(PluginResult.Status.OK.ordinal(), r.getStatus());
		}
	}

	@Test
	public void levelsApplyPerNameAndDisablingSilencesAll() {
		CTLog log = CTLog.getInstance();
		// With no level set for lvA, 10000 is dropped and 20000 is kept.
		log.log("lvA", 10000, "a debug");
		log.log("lvA", 20000, "a info");
		// Set to debug, lvB lets 10000 through; set to ERROR, lvC drops 30000 and keeps 50000.
		log.setLevel("lvB", "debug");
		log.log("lvB", 10000, "b debug");
		log.setLevel("lvC", "ERROR");
		log.log("lvC", 30000, "c warn");
		log.log("lvC", 50000, "c fatal");
		assertEquals("ERROR", log.getLevel("lvC"));
		// Once logging is disabled, even level 50000 on lvA is not written.
		log.enableLogging(false);
		log.log("lvA", 50000, "a off");
		assertFalse(logged("lvA", "a debug"));
		assertTrue(logged("lvA", "a info"));
		assertTrue(logged("lvB", "b debug"));
		assertFalse(logged("lvC", "c warn"));
		assertTrue(logged("lvC", "c fatal"));
		assertFalse(logged("lvA", "a off"));
	}

	@Test
	public void notifyLogAppenderSendsLogmessagesUntilRemoved() throws Exception {
		CTLog log = CTLog.getInstance();
		// The options name the push channel and subchannel the log messages go to; org.json
		// accepts the unquoted keys and single-quoted strings used here.
		log.addAppender("remote", "NotifyLogAppender", new JSONObject("{responseChannel: 'alice', responseSubchannel: 'logs'}"));
		log.log("remote", 40000, "boom");
		log.removeAppender("remote", "NotifyLogAppender");
		log.log("remote", 40000, "after");
		List<String> sent = new ArrayList<String>();
		// The outbox can hold other messages, so only those whose content name is remote are
		// collected.
		for (PushMessage pm : NotificationsDB.get().getOutboxMessages()) {
			JSONObject content = new JSONObject(pm.getContent());
			if ("remote".equals(content.optString("name"))) {
				assertEquals("alice", pm.getChannel());
				assertEquals("logs", pm.getSubchannel());
				assertEquals("logmessage", content.getString("verb"));
				assertEquals(40000, content.getInt("level"));
				sent.add(content.getString("message"));
			}
		}
		// Only the entry logged before removeAppender went out as a push message, while the later
		// one still reached the ordinary log.
		assertEquals(List.of("boom"), sent);
		assertTrue(logged("remote", "after"));
	}
}
