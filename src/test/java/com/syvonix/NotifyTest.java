/*
 * Runs the Notify plugin inside the real shell activity and checks its answers. It then checks
 * parts of the service beneath it: the foreground notification state, status-bar popups, start on
 * boot, change replies, and the service client base. startApp wraps the activity's CordovaWebView
 * in a dynamic proxy, which records each plugin result by callback id in results before passing it
 * on, and points the plugin at that proxy. call notes the current count for an id, runs the action
 * and waits for the next answer. Ids that keep their callback can then be read in order with next.
 */
package com.syvonix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.quamerex.mdesign.plugins.notify.ClientConnectionWrapper;
import com.syvonix.dwblive.MDesignShellActivity;
import com.syvonix.service.DefaultNotificationsObserver;
import com.syvonix.service.NotificationsClient;
import com.syvonix.service.NotificationsObserver;
import com.syvonix.service.NotificationsService;
import com.syvonix.service.ServiceCalls;
import com.syvonix.service.ServiceClient;
import com.syvonix.service.exceptions.MDesignServiceException;
import com.syvonix.service.db.NotificationsDB;
import com.syvonix.service.db.PushMessage;
import com.syvonix.service.push.PushEngine;
import com.syvonix.stubs.AndroidHost;
import com.syvonix.utils.Prefs;

import java.lang.ref.WeakReference;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** The Notify plugin, run by the app's own PluginManager, answered by the service; the service client base. */
public class NotifyTest extends HostBase {
	/**
	 * Results per callback id; the plugin may answer from other threads, so both the map and the
	 * lists are concurrent.
	 */
	private final Map<String, List<PluginResult>> results = new ConcurrentHashMap<String, List<PluginResult>>();
	private NotificationsService service;
	private CordovaPlugin notify;
	private CordovaWebView web;

	@After
	public void dropListeners() {
		PushEngine.get().cancelAllReceiveMessageNotifications();
		// These listener ids were registered during the tests and live in the process-wide engine,
		// so they are removed to keep them from receiving anything in later tests.
		PushEngine.get().cancelMessageStoreNotification("in");
		PushEngine.get().cancelOutboxNotification("out");
	}

	/** Starts the service and the app; what the Notify plugin hands its web view is kept by callback id. */
	private void startApp() throws Exception {
		service = AndroidHost.startService(app);
		MDesignShellActivity activity = Robolectric.buildActivity(MDesignShellActivity.class).setup().get();
		// The loading page (which recreates the plugins) comes before the spinner; no plist is served, so a warning follows.
		waitFor("the start", () -> ShadowDialog.getLatestDialog() != null && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		// appView is private in CordovaActivity, so it is read by reflection.
		final CordovaWebView appView = (CordovaWebView) field(activity, CordovaActivity.class, "appView");
		// Every CordovaWebView call is forwarded to the real view, and sendPluginResult is also
		// recorded under its callback id, which is its second argument.
		web = (CordovaWebView) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { CordovaWebView.class }, (p, m, a) -> {
			if (m.getName().equals("sendPluginResult")) {
				got((String) a[1]).add((PluginResult) a[0]);
			}
			return m.invoke(appView, a);
		});
		notify = appView.getPluginManager().getPlugin("Notify");
		// The plugin's webView field is replaced so its answers pass through the proxy. This
		// happens after the wait, once the loading page has recreated the plugins.
		notify.webView = web;
	}

	private List<PluginResult> got(String id) {
		// The list is created on first use, so a caller can wait on an id before any answer for it
		// exists.
		return results.computeIfAbsent(id, k -> new CopyOnWriteArrayList<PluginResult>());
	}

	private void run(String action, String id, Object... args) throws Exception {
		notify.execute(action, new JSONArray(Arrays.asList(args)), new CallbackContext(id, web));
	}

	private String call(String action, String id, Object... args) throws Exception {
		// The count before the action is the index of the answer this call waits for, so older
		// answers on a reused id are skipped.
		int n = got(id).size();
		run(action, id, args);
		return next(id, n);
	}

	/** The index-th answer for id, as the JSON text the page gets. */
	private String next(final String id, final int index) throws Exception {
		// Fails on timeout, and every answer read this way must have status OK.
		waitFor("answer " + index + " to " + id, () -> got(id).size() > index);
		PluginResult r = got(id).get(index);
		assertEquals(PluginResult.Status.OK.ordinal(), r.getStatus());
		return r.getMessage();
	}

	private void assertState(String text, int icon) {
		// The service's latest foreground notification carries the connection state as its text
		// and icon.
		Notification n = shadowOf(service).getLastForegroundNotification();
		assertEquals(text, shadowOf(n).getContentText());
		assertEquals(icon, n.icon);
	}

	private int popups(String text) {
		int n = 0;
		// Counts the posted notifications whose content text equals text.
		for (Notification p : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
			n += text.equals(shadowOf(p).getContentText()) ? 1 : 0;
		}
		return n;
	}

	@Test
	public void channelActionsAreAnsweredAndExpiredMessagesDropped() throws Exception {
		PushMessage old = PushMessage.createNewPushMessage("news", "s", "old");
		// An expiry of 1 is long past, so getMessages must leave this message out.
		old.setExpiry(1);
		PushMessage live = PushMessage.createNewPushMessage("news", "s", "live");
		live.setExpiry(System.currentTimeMillis() + 600000);
		NotificationsDB.get().addInboxMessage(old);
		NotificationsDB.get().addInboxMessage(live);
		startApp();
		// Before any push system is configured, the state reads Unconfigured with the disconnected
		// icon.
		assertState("Unconfigured", R.drawable.disconnected);
		// The query uses an empty subchannel, yet the message stored under subchannel s still
		// comes back.
		JSONArray kept = new JSONArray(call("getMessages", "g", "news", ""));
		assertEquals(1, kept.length());
		assertEquals("live", kept.getJSONObject(0).getString("content"));
		assertEquals("\"news\"", call("addChannel", "a1", "news"));
		call("addChannel", "a2", "sport");
		assertEquals("[\"news\",\"sport\"]", call("listChannels", "l1"));
		assertEquals("\"news\"", call("removeChannel", "r1", "news"));
		assertEquals("[\"sport\"]", call("listChannels", "l2"));
	}

	@Test
	public void messagesGoOutComeBackAndReachTheListeners() throws Exception {
		startApp();
		// Configures pubnub through the client the plugin uses; Prefs showing pubnub as pushSystem
		// marks the change as applied.
		ClientConnectionWrapper.get().getClient().configure("pubnub,pk,sk,sec,0", null);
		waitFor("pubnub", () -> "pubnub".equals(Prefs.get().getString("pushSystem", "")));
		// A random channel name, so no earlier message on that channel is received.
		String ch = "n" + UUID.randomUUID();
		call("addChannel", "a", ch);
		waitFor("the subscription", () -> "Connected".equals(shadowOf(shadowOf(service).getLastForegroundNotification()).getContentText()));
		assertState("Connected", R.drawable.connected);

		// These calls register listeners that keep their callbacks, so each later change adds one
		// more result under the same id.
		run("receiveOutboxChanges", "out", "out");
		run("receiveInboxChanges", "in", "in");
		// Listens for messages on ch, subchannel s.
		run("receiveMessageNotification", "rx", "rx", ch, "s");
		JSONObject m = new JSONObject().put("channel", ch).put("subchannel", "s").put("content", "hi").put("notification", "News");
		// The answer is the new message's id as a JSON string, with its quotes stripped here.
		String id = call("sendMessage", "send", m).replace("\"", "");
		assertEquals("hi", new JSONObject(next("rx", 0)).getString("content"));
		// keepCallback lets the same page callback receive later messages too.
		assertTrue(got("rx").get(0).getKeepCallback());
		JSONObject added = new JSONObject(next("in", 0));
		assertEquals("add", added.getString("action"));
		assertEquals(id, added.getJSONObject("message").getString("id"));
		// The outbox reports add when the message is queued and then sent, in that order.
		assertEquals("add", new JSONObject(next("out", 0)).getString("action"));
		assertEquals("sent", new JSONObject(next("out", 1)).getString("action"));

		assertEquals(id, new JSONArray(call("getMessages", "g1", ch, "s")).getJSONObject(0).getString("id"));
		// Unread state is kept per reader: the ack from reader hides the message only for reader,
		// while other still sees it.
		assertEquals(1, new JSONArray(call("getUnreadMessages", "u1", "reader", ch, "s")).length());
		call("messageReceivedAck", "ack", "reader", id);
		assertEquals("[]", call("getUnreadMessages", "u2", "reader", ch, "s"));
		assertEquals(1, new JSONArray(call("getUnreadMessages", "u3", "other", ch, "s")).length());
		// A delete answers with the id and also sends a delete action to the inbox listener.
		assertEquals("\"" + id + "\"", call("deleteMessage", "d", id));
		assertEquals("delete", new JSONObject(next("in", 1)).getString("action"));
		assertEquals("[]", call("getMessages", "g2", ch, ""));

		assertEquals("\"rx\"", call("cancelMessageNotification", "c1", "rx"));
		assertEquals("\"in\"", call("cancelInboxChanges", "c2", "in"));
		assertEquals("\"out\"", call("cancelOutboxChanges", "c3", "out"));
		// While the UI is away a received message with notification text also shows in the status bar.
		assertEquals(0, popups("News"));
		// With the UI marked as away, a received message that has notification text is also posted
		// to the status bar.
		ClientConnectionWrapper.get().getClient().setUiAvailable(false);
		run("receiveMessageNotification", "rx2", "rx2", ch, "");
		call("sendMessage", "send2", m);
		next("rx2", 0);
		call("listChannels", "l");
		assertEquals(1, popups("News"));
		// The cancelled rx, in and out listeners received nothing from the second send.
		assertEquals(1, got("rx").size());
		assertEquals(2, got("in").size());
		assertEquals(2, got("out").size());
		call("cancelAllMessageNotifications", "c4");
	}

	@Test
	public void aServiceErrorReachesTheRegisteredListener() throws Exception {
		startApp();
		run("receiveInboxChanges", "in", "in");
		((NotificationsObserver) notify).errorOccurred("in", "store failed");
		assertEquals(PluginResult.Status.ERROR.ordinal(), got("in").get(0).getStatus());
		assertEquals("\"store failed\"", got("in").get(0).getMessage());
	}

	@Test
	public void bootStartsTheService() {
		// Idling the looper runs the boot receiver, which starts the notifications service.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(NotificationsService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void changeRepliesSayWhetherTheyCarryAMessage() throws Exception {
		final List<Bundle> got = new CopyOnWriteArrayList<Bundle>();
		Messenger to = new Messenger(new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message m) {
				got.add(m.getData());
			}
		});
		service = AndroidHost.startService(app);
		// One reply carries a message and the other carries null; the flag in each bundle tells
		// the receiver whether a message parcel is included.
		service.sendOutboxReply(to, "o", PushMessage.createNewPushMessage("c", "s", "x"), "add");
		service.sendStoreReply(to, "i", null, "delete");
		waitFor("the replies", () -> got.size() == 2);
		assertTrue(got.get(0).getBoolean(ServiceCalls.CONTAINS_MESSAGE_PARCEL));
		assertFalse(got.get(1).getBoolean(ServiceCalls.CONTAINS_MESSAGE_PARCEL));
	}

	/**
	 * A service the host never runs, used to see that a client starts whatever service class it is
	 * given.
	 */
	public static class OtherService extends Service {
		public IBinder onBind(Intent intent) {
			return null;
		}
	}

	@Test
	public void aClientStartsItsOwnService() throws Exception {
		ServiceClient other = new ServiceClient(app, "other", OtherService.class) {
			protected void receiveMessage(Message msg) {
			}
		};
		try {
			// connect starts the service before it fails, so the exception is expected.
			other.connect();
		} catch (MDesignServiceException e) {
			// The host lists only the notifications service as running.
		}
		assertEquals(OtherService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void aReplyForACollectedClientIsDropped() throws Exception {
		NotificationsClient client = new NotificationsClient(app, new DefaultNotificationsObserver());
		// The reply Messenger is held on to while the client itself is let go.
		Messenger replies = (Messenger) field(client, ServiceClient.class, "mMessenger");
		WeakReference<Object> gone = new WeakReference<Object>(client);
		client = null;
		// Up to 20 collections to clear the client's only strong reference; the assertion fails if
		// it survives.
		for (int i = 0; gone.get() != null && i < 20; i++) {
			System.gc();
		}
		assertNull(gone.get());
		// A register reply for the collected client must be dropped. Idling passes the message
		// through its handler, and the test ends without an exception.
		replies.send(Message.obtain(null, ServiceCalls.MSG_REGISTER_CLIENT));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
