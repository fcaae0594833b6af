/*
 * Exercises the zumo push system inside a running notifications service: the text of the service's
 * foreground notification (Connecting, Connected, Idle) is read as the push state, sign-in goes
 * through the web view of the Arrow login activity, and sent messages land at the local test
 * server. configure() has to run before login(), since it starts the service and returns the
 * intent that login() builds the screen from.
 */
package com.syvonix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.syvonix.dwblive.MDesignShellActivity;
import com.syvonix.dwblive.MDesignShellArrowLoginActivity;
import com.syvonix.service.NotificationsService;
import com.syvonix.service.db.NotificationsDB;
import com.syvonix.service.db.PushMessage;
import com.syvonix.service.push.PushEngine;
import com.syvonix.service.push.PushSystem;
import com.syvonix.stubs.AndroidHost;
import com.syvonix.utils.ArrowUtils;
import com.syvonix.utils.Prefs;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The Zumo push system, signed in through the Arrow login screen. */
public class ZumoTest extends HostBase {
	private NotificationsService service;

	/** Configures zumo and returns the login screen it starts. */
	private Intent configure() throws Exception {
		service = AndroidHost.startService(app);
		// With no stored token, this config makes zumo ask for a sign-in by starting the login
		// activity with the server URL.
		PushSystem.reconfigure("zumo," + server.getBaseUrl() + ",key,sender");
		Intent start = shadowOf(app).getNextStartedActivity();
		assertEquals(MDesignShellArrowLoginActivity.class.getName(), start.getComponent().getClassName());
		assertEquals(server.getBaseUrl(), start.getStringExtra("appUrl"));
		assertEquals("Connecting", state());
		return start;
	}

	private void login(Intent start, String password) {
		MDesignShellArrowLoginActivity a = Robolectric.buildActivity(MDesignShellArrowLoginActivity.class, start).setup().get();
		WebView webView = findWebView(a.getWindow().getDecorView());
		// Fires a ctauth URL carrying the user name and the given password at the web view client;
		// the app takes it as the sign-in.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "ctauth://?username=alice&password=" + password);
	}

	private String state() {
		return String.valueOf(shadowOf(shadowOf(service).getLastForegroundNotification()).getContentText());
	}

	@Test
	public void loginSendsKeptMessagesAndLogoutClearsTheToken() throws Exception {
		Intent start = configure();
		// Sent before the sign-in, so it waits in the outbox and reaches the server only after
		// login.
		PushEngine.get().sendPushMessage(PushMessage.createNewPushMessage("chan", "sub", "hello"));
		login(start, "secret");
		waitFor("the message at the server", () -> server.getZumoMessages().size() == 1);
		assertTrue(server.getZumoMessages().get(0).contains("\"content\":\"hello\""));
		assertEquals("alice", Prefs.get().getString("zumoUserId", ""));
		assertEquals("Connected", state());

		ArrowUtils.logout(app);
		waitFor("the logout", () -> Prefs.get().getString("zumoUserToken", "").isEmpty());
		assertEquals("", Prefs.get().getString("zumoUserId", ""));
		waitFor("idle", () -> "Idle".equals(state()));
	}

	@Test
	public void storedTokenConnectsAndA401DropsItButKeepsTheMessage() throws Exception {
		service = AndroidHost.startService(app);
		// A stored token makes reconfigure connect at once, with no login activity. The server
		// only knows tokens it issued itself, so the first send with stale gets a 401.
		Prefs.get().edit().putString("zumoUserToken", "stale").commit();
		PushSystem.reconfigure("zumo," + server.getBaseUrl() + ",key,sender");
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals("Connected", state());
		PushEngine.get().sendPushMessage(PushMessage.createNewPushMessage("chan", "sub", "hello"));
		waitFor("the token to be dropped", () -> Prefs.get().getString("zumoUserToken", "").isEmpty());
		// After the 401 the token is dropped, but the message is kept as the one outbox entry.
		assertEquals(1, NotificationsDB.get().getOutboxMessages().size());
	}

	@Test
	public void failedAndCancelledLoginsGoIdle() throws Exception {
		login(configure(), "wrong");
		waitFor("idle after a failed login", () -> "Idle".equals(state()));
		// Starting the engine again with no token starts the login activity anew and shows
		// Connecting.
		PushEngine.get().start();
		assertEquals("Connecting", state());
		// The login screen is left without a sign-in; pausing and stopping it counts as a cancel.
		Robolectric.buildActivity(MDesignShellArrowLoginActivity.class, shadowOf(app).getNextStartedActivity()).setup().pause().stop();
		waitFor("idle after a cancelled login", () -> "Idle".equals(state()));
		assertEquals("", Prefs.get().getString("zumoUserToken", ""));
	}

	/** Zumo configured from notifications.txt at the app's start; a push message becomes a status-bar notification. */
	@Test
	public void azureNotificationBecomesAPopup() throws Exception {
		// Both files are fetched when the main activity starts. notifications.txt carries the zumo
		// config, and the stored token lets zumo connect without a sign-in.
		serve("mdesign/0/iphone-shell/settings.plist", "<plist><dict></dict></plist>");
		serve("mdesign/0/android-shell/notifications.txt", "zumo," + server.getBaseUrl() + ",key,sender");
		Prefs.get().edit().putString("zumoUserToken", "token").commit();
		service = AndroidHost.startService(app);
		Robolectric.buildActivity(MDesignShellActivity.class).setup();
		waitFor("zumo", () -> "Connected".equals(state()));
		// A broadcast with the GCM receive action and a message extra; its text has to show up as
		// the content of one of the posted notifications.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Order 42 is ready"));
		waitFor("the notification", () -> {
			for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
				if ("Order 42 is ready".equals(String.valueOf(shadowOf(n).getContentText()))) {
					return true;
				}
			}
			return false;
		});
	}
}
