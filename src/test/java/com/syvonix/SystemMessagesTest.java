/*
 * Drives the handling of system messages: each test builds a PushMessage on alice's system
 * channel, hands it straight to PushEngine, then checks its effect on settings, log levels or
 * engines and the answers it leaves in the outbox. Answers go to the channel named in REPLY, and
 * sent() finds them by that channel and the answer's verb. Engines a test starts are stopped after
 * it, so their timers do not post into the next test.
 */
package com.syvonix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;

import com.syvonix.service.db.NotificationsDB;
import com.syvonix.service.db.PushMessage;
import com.syvonix.service.devicestatus.DeviceStatusEngine;
import com.syvonix.service.location.LocationEngine;
import com.syvonix.service.push.PushEngine;
import com.syvonix.utils.CTLog;
import com.syvonix.utils.Prefs;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;

/**
 * System messages on the user's channel, as a push system hands them to PushEngine.
 * No push system is configured, so what they answer stays in the outbox.
 */
public class SystemMessagesTest extends HostBase {
	/**
	 * Spliced into each request that expects an answer; sent() matches ops and admin against these
	 * fields.
	 */
	private static final String REPLY = "\"responseChannel\":\"ops\",\"responseSubchannel\":\"admin\",\"responseNotification\":\"n\"";

	@Before
	public void signIn() {
		// Makes alice the signed-in user; the last checks show that a system message for another
		// user is left in the inbox and not acted on.
		Prefs.setUsername("alice");
	}

	@After
	public void stopEngines() {
		DeviceStatusEngine.get().removeUpdates(true);
		LocationEngine.get().removeUpdates(true);
		// Puts back the shell level that the first test raises to WARN.
		CTLog.getInstance().setLevel("shell", "INFO");
	}

	private static PushMessage receive(String json) {
		PushMessage pm = PushMessage.createNewPushMessage("alice", "system", json);
		PushEngine.get().messageReceived(pm);
		return pm;
	}

	private static boolean inInbox(PushMessage pm) throws Exception {
		return NotificationsDB.get().getInboxMessage(pm.getId()) != null;
	}

	/** Contents of the outbox messages to ops/admin with the verb, oldest first. */
	private static List<JSONObject> sent(String verb) throws Exception {
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (PushMessage m : NotificationsDB.get().getOutboxMessages()) {
			// Every outbox message is parsed as JSON, so a message whose content is not JSON makes
			// this throw.
			JSONObject content = new JSONObject(m.getContent());
			if (m.getChannel().equals("ops") && m.getSubchannel().equals("admin") && verb.equals(content.optString("verb"))) {
				found.add(content);
			}
		}
		return found;
	}

	@Test
	public void systemVerbsDoTheirWorkAndHandledMessagesAreDeleted() throws Exception {
		PushMessage pm = receive("{\"verb\":\"logchange\",\"name\":\"shell\",\"level\":\"WARN\"}");
		assertEquals("WARN", CTLog.getInstance().getLevel("shell"));
		assertFalse(inInbox(pm));

		pm = receive("{\"verb\":\"logstaterequest\"," + REPLY + "}");
		assertEquals("WARN", sent("logstateresponse").get(0).getString("level"));
		assertFalse(inInbox(pm));
		// A push system's history replays it: the store has had it, so it is not handled again.
		PushEngine.get().messageReceived(pm);
		assertEquals(1, sent("logstateresponse").size());

		Prefs.get().edit().putString("aliasEdit", "old").commit();
		receive("{\"verb\":\"settingschange\",\"portConnectionEdit\":\"617\",\"secureConnectionCheck\":true,"
				+ "\"showLinksInExternalBrowser\":true,\"aliasEdit\":null}");
		// A null in the request removes the key instead of storing a value.
		assertNull(Prefs.get().getString("aliasEdit", null));
		assertEquals("617", Prefs.getPort());
		assertTrue(Prefs.getUseSSL());
		// The request name showLinksInExternalBrowser is stored under the key
		// useExternalBrowserCheck.
		assertTrue(Prefs.get().getBoolean("useExternalBrowserCheck", false));
		assertTrue(Prefs.get().getBoolean("settingsChangeNotification", false));

		receive("{\"verb\":\"getdevicesettings\"," + REPLY + "}");
		JSONObject settings = sent("devicesettingsresponse").get(0);
		assertEquals("alice", settings.getString("usernameCredentialEdit"));
		assertEquals("617", settings.getString("portConnectionEdit"));
		assertTrue(settings.getBoolean("secureConnectionCheck"));

		receive("{\"verb\":\"logstart\"," + REPLY + "}");
		// Both messages use the same level; the only difference is whether they were logged
		// between logstart and logstop.
		CTLog.getInstance().log("application", 30000, "streamed");
		receive("{\"verb\":\"logstop\"}");
		CTLog.getInstance().log("application", 30000, "not streamed");
		List<JSONObject> logged = sent("logmessage");
		assertEquals(1, logged.size());
		assertEquals("streamed", logged.get(0).getString("message"));

		pm = receive("{\"verb\":\"dance\"}");
		// An unknown verb stays in the inbox, and a count of one shows that the handled messages
		// before it were removed.
		assertTrue(inInbox(pm));
		assertEquals(1, NotificationsDB.get().getInboxMessages("alice", "system", false).size());
		pm = PushMessage.createNewPushMessage("bob", "system", "{\"verb\":\"logchange\",\"name\":\"shell\",\"level\":\"ERROR\"}");
		PushEngine.get().messageReceived(pm);
		assertEquals("WARN", CTLog.getInstance().getLevel("shell"));
		assertTrue(inInbox(pm));
	}

	@Test
	public void wipeDataRequestAnswersThenErasesTheSettingsAndEndsTheProcess() throws Exception {
		// The handler runs on its own thread while this thread polls for the answer and then for
		// the recorded kill.
		new Thread(() -> receive("{\"verb\":\"wipedatarequest\"," + REPLY + "}")).start();
		waitFor("the answer", () -> sent("wipedataresponse").size() == 1);
		waitFor("the kill", () -> ShadowProcess.wasKilled(android.os.Process.myPid()));
		assertEquals("", Prefs.getUsername());
		// The erase also leaves restartApp false, not the true default passed here.
		assertFalse(Prefs.get().getBoolean("restartApp", true));
	}

	@Test
	public void deviceStatusIsSentAtTheAskedFrequencyUntilStopped() throws Exception {
		// Level 40 on scale 80 gives 50 percent, and the USB plug type sets batteryUsbCharging.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 40)
				.putExtra(BatteryManager.EXTRA_SCALE, 80).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
		long start = System.currentTimeMillis();
		receive("{\"verb\":\"devicestatusstart\",\"frequency\":1,\"responseTimeToLive\":2," + REPLY + "}");
		waitFor("two reports", () -> sent("devicestatusresponse").size() >= 2);
		// With frequency 1 the second report cannot come before about a second has passed; 900 ms
		// leaves 100 ms of slack.
		assertTrue(System.currentTimeMillis() - start >= 900);
		JSONObject status = sent("devicestatusresponse").get(0);
		assertEquals(50.0, status.getDouble("batteryPercent"), 0.01);
		assertTrue(status.getBoolean("batteryUsbCharging"));
		assertTrue(status.getLong("memoryTotal") > 0);
		PushMessage first = NotificationsDB.get().getOutboxMessages().get(0);
		// responseTimeToLive 2 gives an expiry two hours after the message date: 2 * 3600000 =
		// 7200000 ms, allowed to be off by a minute.
		assertEquals(2 * 3600000.0, first.getExpiry() - first.getDate(), 60000);

		receive("{\"verb\":\"devicestatusstop\"}");
		assertNull(Prefs.get().getString(DeviceStatusEngine.PREFS_DEVICE_STATUS_ENGINE, null));
		int count = sent("devicestatusresponse").size();
		// Waits longer than one period, so a timer still running would have added a report.
		Thread.sleep(1500);
		assertEquals(count, sent("devicestatusresponse").size());
	}

	@Test
	public void locationUpdatesAreSentUntilStopped() throws Exception {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		receive("{\"verb\":\"locationstart\",\"frequency\":5," + REPLY + "}");
		assertNotNull(Prefs.get().getString(LocationEngine.PREFS_LOCATION_ENGINE, null));
		Location where = new Location(LocationManager.GPS_PROVIDER);
		where.setLatitude(52.5);
		where.setLongitude(13.4);
		where.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(where);
		waitFor("the location", () -> sent("locationresponse").size() == 1);
		JSONObject sent = sent("locationresponse").get(0);
		assertEquals(52.5, sent.getDouble("latitude"), 1e-9);
		assertEquals(13.4, sent.getDouble("longitude"), 1e-9);
		assertEquals("gps", sent.getString("provider"));

		receive("{\"verb\":\"locationstop\"}");
		assertNull(Prefs.get().getString(LocationEngine.PREFS_LOCATION_ENGINE, null));
		shadowOf(lm).simulateLocation(where);
		// Runs any queued main-looper work, so a callback the second fix could trigger has run
		// before the count is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, sent("locationresponse").size());
	}
}
