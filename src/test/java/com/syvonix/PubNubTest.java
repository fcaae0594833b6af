/*
 * Runs the PubNub push system end to end inside the test process. startClient starts the service
 * and binds a NotificationsClient whose observer writes each callback into events as a string, and
 * the tests poll that list with waitFor. Messages published by a separate Pubnub instance must
 * reach the registered listener and the inbox store, while messages sent through PushEngine must
 * show up in the channel's history. The foreground notification's text serves as the connection
 * state. stopPush stops the singleton engine and drops receive listeners after each test so the
 * next one starts clean.
 */
package com.syvonix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import com.fbt.Pubnub;
import com.syvonix.service.DefaultNotificationsObserver;
import com.syvonix.service.NotificationsClient;
import com.syvonix.service.NotificationsService;
import com.syvonix.service.db.NotificationsDB;
import com.syvonix.service.db.PushMessage;
import com.syvonix.service.push.PushEngine;
import com.syvonix.service.push.PushSystem;
import com.syvonix.service.push.PushSystemInterface.SendResult;
import com.syvonix.stubs.AndroidHost;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

/** The PubNub push system over the in-process message bus that stands in for PubNub. */
public class PubNubTest extends HostBase {
	/**
	 * Copy-on-write so the polling test thread can iterate while callbacks append.
	 */
	private final List<String> events = new CopyOnWriteArrayList<String>();
	private NotificationsService service;
	private NotificationsClient nc;

	@After
	public void stopPush() {
		// The engine is process-wide, so its subscriptions and listeners must be cleared between
		// tests.
		PushEngine.get().stop(false);
		PushEngine.get().cancelAllReceiveMessageNotifications();
	}

	/** Another client of the message service publishes on the channel. */
	private static JSONArray publish(String channel, PushMessage pm) throws Exception {
		HashMap<String, Object> args = new HashMap<String, Object>();
		args.put("channel", channel);
		args.put("message", pm.getJSONObject());
		// Returns the publish reply, whose first element the test expects to be 1.
		return new Pubnub("pk", "sk", "sec", false).publish(args);
	}

	private void startClient() throws Exception {
		service = AndroidHost.startService(app);
		nc = new NotificationsClient(app, new DefaultNotificationsObserver() {
			public void connectedToService() { events.add("connected"); }
			public void configured(String id) { events.add("configured"); }
			public void channelAdded(String id, String channel) { events.add("added " + channel); }
			public void messageReceived(String id, PushMessage pm) { events.add(id + " " + pm.getId()); }
		});
		nc.connect();
		// Every later call goes through nc, so the client must be bound to the service first.
		waitFor("the service", () -> events.contains("connected"));
	}

	private void waitForState(String text) throws Exception {
		waitFor("push state " + text, () -> {
			// The service shows the push state as the text of its last foreground notification.
			Notification n = shadowOf(service).getLastForegroundNotification();
			return n != null && text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
		});
	}

	@Test
	public void publishedMessageReachesListenerAndInboxAndSendsArePublished() throws Exception {
		String channel = "news-" + UUID.randomUUID();
		startClient();
		nc.configure("pubnub,pk,sk,sec,0", "c1");
		waitFor("configured", () -> events.contains("configured"));
		nc.addChannel(channel, "a1");
		// Registers listener r1 on the channel; each delivery is recorded as "r1 " plus the
		// message id.
		nc.receiveMessageNotification(channel, "", "r1");
		waitFor("the channel", () -> events.contains("added " + channel));
		// Waiting for Connected before publishing keeps the message from going out before the
		// subscription exists.
		waitForState("Connected");

		PushMessage pm = PushMessage.createNewPushMessage(channel, "sports", "{\"score\":1}");
		assertEquals(1, publish(channel, pm).getInt(0));
		waitFor("the listener", () -> events.contains("r1 " + pm.getId()));
		PushMessage stored = NotificationsDB.get().getInboxMessage(pm.getId());
		assertEquals("{\"score\":1}", stored.getContent());
		assertEquals("pubnub", stored.getProvider());

		String out = "out-" + UUID.randomUUID();
		PushMessage stale = PushMessage.createNewPushMessage(out, "sub", "stale");
		// An expiry of 1 is long past, so this message must never be published; the history below
		// holds only the later send.
		stale.setExpiry(1);
		PushEngine.get().sendPushMessage(stale);
		PushMessage sent = PushMessage.createNewPushMessage(out, "sub", "hi");
		PushEngine.get().sendPushMessage(sent);
		Pubnub bus = new Pubnub("pk", "sk", "sec", false);
		// An empty outbox means both queued messages have been handled, one published and one
		// dropped.
		waitFor("an empty outbox", () -> NotificationsDB.get().getOutboxMessages().isEmpty());
		assertEquals(1, bus.history(out, 10).length());
		JSONObject published = bus.history(out, 10).getJSONObject(0);
		assertEquals(sent.getId(), published.getString("id"));
		assertEquals("hi", published.getString("content"));

		// sends share the system's threads: a run of them leaves no new thread behind each
		int threads = Thread.activeCount();
		for (int i = 0; i < 5; i++) {
			PushMessage next = PushMessage.createNewPushMessage(out, "sub", "n" + i);
			assertEquals(SendResult.Success, PushSystem.get().sendMessage(next).get(20, TimeUnit.SECONDS));
		}
		// Allows a slack of two threads over the count taken before the loop, instead of one per
		// send.
		assertTrue(Thread.activeCount() < threads + 3);
	}

	@Test
	public void startSubscribesStoredChannelsAndDeliversTheirHistory() throws Exception {
		String channel = "stored-" + UUID.randomUUID();
		PushMessage old = PushMessage.createNewPushMessage(channel, "", "before");
		// Published before any client exists, so it can only arrive through the channel's history.
		publish(channel, old);
		startClient();
		nc.configure("pubnub,pk,sk,sec,0", "c1");
		waitFor("configured", () -> events.contains("configured"));
		// The channel is written straight into the store, not through the client, so only
		// restarting the engine subscribes it.
		NotificationsDB.get().addChannel(channel);
		PushEngine.get().stop(false);
		PushEngine.get().start();
		waitFor("the history", () -> NotificationsDB.get().getInboxMessage(old.getId()) != null);
		waitForState("Connected");
		PushMessage live = PushMessage.createNewPushMessage(channel, "", "after");
		publish(channel, live);
		waitFor("the live message", () -> NotificationsDB.get().getInboxMessage(live.getId()) != null);
		PushEngine.get().stop(false);
		// Once the state is Idle, a message published afterwards must not be stored, leaving
		// exactly the two earlier ones.
		waitForState("Idle");
		publish(channel, PushMessage.createNewPushMessage(channel, "", "gone"));
		assertEquals(2, NotificationsDB.get().getInboxMessages(channel, "", false).size());
	}
}
