/*
 * Tests PushSystem reconfiguration through the client's configure call, together with the push
 * engine's outbox rules. connect() starts the service and binds a NotificationsClient whose
 * observer turns each callback into a string in events, and await polls for a given string.
 * configure() also sends the config string as the callback id and waits for a new matching reply.
 * The state is read from the service's foreground notification. The after hook removes the outbox
 * listener registered under "out".
 */
package com.syvonix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.fbt.Pubnub;
import com.syvonix.service.DefaultNotificationsObserver;
import com.syvonix.service.NotificationsClient;
import com.syvonix.service.NotificationsService;
import com.syvonix.service.db.NotificationsDB;
import com.syvonix.service.db.PushMessage;
import com.syvonix.service.push.PushEngine;
import com.syvonix.service.push.PushSystem;
import com.syvonix.service.push.pubnub.PubNubPushSystem;
import com.syvonix.stubs.AndroidHost;
import com.syvonix.stubs.MDesignServer;
import com.syvonix.utils.Prefs;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;

import org.junit.After;
import org.junit.Test;

/** PushSystem.reconfigure through the service's configure call; and the push engine's outbox rules. */
public class PushSystemTest extends HostBase {
	private final List<String> events = new CopyOnWriteArrayList<String>();
	private NotificationsService service;
	private NotificationsClient client;

	@After
	public void dropListeners() {
		PushEngine.get().cancelOutboxNotification("out");
	}

	private void connect() throws Exception {
		service = AndroidHost.startService(app);
		client = new NotificationsClient(app, new DefaultNotificationsObserver() {
			public void connectedToService() {
				events.add("connected");
			}

			public void configured(String id) {
				events.add("configured " + id);
			}

			public void channelAdded(String id, String channel) {
				events.add("added " + channel);
			}

			public void messagePosted(String id, String messageId) {
				events.add("posted " + id);
			}

			public void errorOccurred(String id, String error) {
				events.add("error " + id);
			}

			public void outboxChanged(String id, PushMessage m, String change) {
				events.add("outbox " + change + " " + m.getId());
			}
		});
		client.connect();
		await("connected");
	}

	private void await(final String event) throws Exception {
		waitFor(event, () -> events.contains(event));
	}

	/** The configured reply carries the request's callback id: here the config string. */
	private void configure(String config) throws Exception {
		// Counting beforehand is what lets the same config be sent twice, because a plain
		// contains() check would pass at once the second time.
		final int n = count("configured " + config);
		client.configure(config, config);
		waitFor("configured " + config, () -> count("configured " + config) > n);
	}

	private int count(String event) {
		int n = 0;
		for (String e : events) {
			n += e.equals(event) ? 1 : 0;
		}
		return n;
	}

	private static String state(NotificationsService s) {
		// The push state is the content text of the service's last foreground notification.
		return shadowOf(shadowOf(s).getLastForegroundNotification()).getContentText().toString();
	}

	@Test
	public void reconfigurePicksConfiguresAndStartsTheNamedSystem() throws Exception {
		connect();
		// This channel is added before any configure, so the check below can show what configuring
		// does to it.
		client.addChannel("early", "a1");
		await("added early");
		configure("pubnub,pk,sk,sec,0");
		assertEquals("pubnub", PushSystem.get().getName());
		assertEquals("pubnub", Prefs.get().getString("pushSystem", ""));
		assertEquals("sk", Prefs.get().getString("pubnubSubscribeKey", ""));
		// Configuring empties the channel list, so "early" is gone.
		assertTrue(NotificationsDB.get().getChannels().isEmpty());
		final String ch = "p" + UUID.randomUUID();
		client.sendPushMessage(PushMessage.createNewPushMessage(ch, "s", "hi"), "m1");
		// Sent through the client after configure; one entry in the bus history shows pubnub
		// published it.
		waitFor("the publish", () -> new Pubnub("", "", "", false).history(ch, 5).length() == 1);

		// The state is checked immediately after configure returns and must already read
		// Connected.
		configure("DataRequest,x");
		assertEquals("DataRequest", PushSystem.get().getName());
		assertEquals("Connected", state(service));
		client.addChannel("kept", "a2");
		await("added kept");
		// Repeating the same configuration keeps "kept", whereas the first configure emptied the
		// list.
		configure("DataRequest,x");
		assertEquals(Arrays.asList("kept"), NotificationsDB.get().getChannels());
	}

	@Test
	public void noneStopsTheEngineForGood() throws Exception {
		connect();
		configure("pubnub,pk,sk,sec,0");
		configure("none");
		assertEquals("Unconfigured", state(service));
		// The disconnected icon accompanies the Unconfigured text.
		assertEquals(R.drawable.disconnected, shadowOf(service).getLastForegroundNotification().icon);
		// "none" sets the no-notifications flag and clears the stored config string.
		assertTrue(Prefs.get().getBoolean("noNotifications", false));
		assertEquals("", Prefs.get().getString("notificationConfigString", ""));

		// Channels and outbox stay in the store; nothing is subscribed or sent.
		final String ch = "p" + UUID.randomUUID();
		client.addChannel(ch, "a1");
		await("added " + ch);
		client.sendPushMessage(PushMessage.createNewPushMessage(ch, "s", "hi"), "m1");
		await("posted m1");
		((ExecutorService) field(PushEngine.get(), PushEngine.class, "sender")).submit(() -> null).get();
		assertEquals(Arrays.asList(ch), NotificationsDB.get().getChannels());
		assertEquals(1, NotificationsDB.get().getOutboxMessages().size());
		assertEquals(0, new Pubnub("", "", "", false).history(ch, 5).length());
		// No pubnub channel receivers exist, so nothing is subscribed.
		assertTrue(((Map<?, ?>) field(PushSystem.get(), PubNubPushSystem.class, "channelReceiverMap")).isEmpty());
		// A fresh start of the service shows the plain running text instead of a push state.
		assertEquals("mDesign is running", state(AndroidHost.startService(app)));
	}

	@Test
	public void failedSendsWaitForTheNetworkAndRefusedOnesLeave() throws Exception {
		// These credentials match the user added to the replacement server below.
		Prefs.setUsername("alice");
		Prefs.setPassword("secret");
		connect();
		configure("DataRequest,x");
		// Outbox changes are reported under "out", the id the after hook cancels.
		client.receiveOutboxChanges("out");
		// With the server down, the next send has to fail.
		server.stop();
		PushMessage m = PushMessage.createNewPushMessage("req", "s", "{\"q\":1}");
		// Ten minutes ahead, so the message is still valid when the network comes back.
		m.setExpiry(System.currentTimeMillis() + 600000);
		client.sendPushMessage(m, "m1");
		await("posted m1");
		// A failed send leaves the state at Idle and keeps the message in the outbox.
		waitFor("the failed send", () -> "Idle".equals(state(service)));
		assertEquals(1, NotificationsDB.get().getOutboxMessages().size());
		// Sending the same message again produces an error instead of a post.
		client.sendPushMessage(m, "m2");
		await("error m2");

		server = new MDesignServer(root);
		server.addUser("alice", "secret");
		server.start();
		// Points the client at the new server's port before the retry.
		Prefs.get().edit().putString("portConnectionEdit", String.valueOf(server.getPort())).commit();
		// A connectivity broadcast sets off a new attempt at the waiting outbox.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		await("outbox sent " + m.getId());
		// The server's reply for the request is stored in the inbox and carries the request
		// content.
		assertTrue(NotificationsDB.get().getInboxMessages("req", "s", false).get(0).getContent().contains("\"q\":1"));

		// A send the server refuses is reported as failed and removed from the outbox instead of
		// being kept for retry.
		PushMessage bad = PushMessage.createNewPushMessage("req", "s", "not json");
		client.sendPushMessage(bad, "m3");
		await("outbox failed " + bad.getId());
		assertTrue(NotificationsDB.get().getOutboxMessages().isEmpty());
	}
}
