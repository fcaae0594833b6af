/*
 * Works through the Azure Mobile Services client. start registers a broadcast receiver for login
 * results and the notification handler, then either opens the login activity when no user token is
 * stored or reports connected. completeLogin stores the user id and token and flushes the outbox,
 * while failedLogin and cancelledLogin report idle. sendMessage runs on one executor thread, turns
 * the client's callback into a blocking wait and sends the stored token; a 401 clears that token,
 * so the next start opens the login screen again. Channel subscribe and unsubscribe calls only
 * log, since delivery comes through the notification handler.
 */
package com.syvonix.service.push.zumo;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Pair;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.microsoft.windowsazure.mobileservices.ApiJsonOperationCallback;
import com.microsoft.windowsazure.mobileservices.MobileServiceClient;
import com.microsoft.windowsazure.mobileservices.ServiceFilterResponse;
import com.microsoft.windowsazure.notifications.NotificationsManager;
import com.syvonix.service.db.PushMessage;
import com.syvonix.service.push.PushEngine;
import com.syvonix.service.push.PushSystem;
import com.syvonix.service.push.PushSystemInterface;
import com.syvonix.utils.ArrowUtils;
import com.syvonix.utils.CTLog;
import com.syvonix.utils.Prefs;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Push through an Arrow (Zumo) mobile service: the user signs in through
 * MDesignShellArrowLoginActivity, messages go out through its "sendmessage" API with the user's
 * token, and incoming ones arrive as Azure notifications (AzureNotificationHandler).
 */
public class ZumoPushSystem extends PushSystem {

	/**
	 * Preference keys: the app URL, app key and sender id come from configure, and the user id and
	 * token come from completeLogin.
	 */
	private static final String ZUMO_APP_URL = "zumoAppUrl";
	private static final String ZUMO_APP_KEY = "zumoAppKey";
	private static final String ZUMO_SENDER_ID = "zumoSenderId";
	private static final String ZUMO_USER_ID = "zumoUserId";
	private static final String ZUMO_USER_TOKEN = "zumoUserToken";
	/**
	 * Only broadcasters holding this permission reach the login receiver.
	 */
	private static final String LOGIN_PERMISSION = "com.syvonix.dwblive.permission.RECEIVE_ZUMO_LOGIN";

	/**
	 * Sends are serialised on this thread, and each one can hold it for up to sixty seconds.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	/**
	 * Non-null exactly while registered; this keeps start from registering twice and stop from
	 * unregistering an unregistered receiver.
	 */
	private ZumoPushSystemLoginReceiver receiver = null;

	@Override
	public void configure(String detail) {
		String parts[] = detail.split(",");
		if (parts.length < 4) {
			CTLog.getInstance().log("shell", 40000,
					"Failed to completely configure zumo push: not enough commas");
			return;
		}
		// Every trailing slash is removed, so "base///" is stored as "base"; the fourth field
		// becomes the sender id passed to handleNotifications.
		Prefs.get().edit().putString(ZUMO_APP_URL, parts[1].replaceAll("/+$", ""))
				.putString(ZUMO_APP_KEY, parts[2]).putString(ZUMO_SENDER_ID, parts[3]).commit();
	}

	public String getName() {
		return "zumo";
	}

	public void start() {
		Context context = PushEngine.get().getContext();
		if (this.receiver == null) {
			this.receiver = new ZumoPushSystemLoginReceiver(this);
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.syvonix.dwblive.ZUMO_LOGOUT");
			filter.addAction("com.syvonix.dwblive.FAILED_ZUMO_LOGIN");
			filter.addAction("com.syvonix.dwblive.CANCELLED_ZUMO_LOGIN");
			filter.addAction("com.syvonix.dwblive.FINISHED_ZUMO_LOGIN");
			context.registerReceiver(this.receiver, filter, LOGIN_PERMISSION, null);
		}
		// Runs on every start with the sender id stored by configure.
		NotificationsManager.handleNotifications(context, Prefs.get().getString(ZUMO_SENDER_ID, ""), AzureNotificationHandler.class);
		this.setState(PushSystem.State.connecting);

		// Without a token the state stays connecting until a login result arrives.
		if (Prefs.get().getString(ZUMO_USER_TOKEN, "").isEmpty()) {
			startLogin(context);
		} else {
			this.setState(PushSystem.State.connected);
		}
	}

	/**
	 * Opens the Arrow login screen for the configured app.
	 */
	public static void startLogin(Context context) {
		String appUrl = Prefs.get().getString(ZUMO_APP_URL, "");
		CTLog.getInstance().log("shell", 20000, "Starting zumo login at " + appUrl);
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setComponent(new ComponentName(context, "com.syvonix.dwblive.MDesignShellArrowLoginActivity"));
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The login page sits under the app URL, so "base" gives "base/login.html".
		i.putExtra("url", appUrl + "/login.html");
		i.putExtra("appUrl", appUrl);
		i.putExtra("appKey", Prefs.get().getString(ZUMO_APP_KEY, ""));
		i.putExtra("portrait", false);
		i.putExtra("hideButtons", true);
		context.startActivity(i);
	}

	public void stop() {
		if (this.receiver != null) {
			// Unregisters through the same engine context that start registered with.
			PushEngine.get().getContext().unregisterReceiver(this.receiver);
			this.receiver = null;
		}
		this.setState(PushSystem.State.idle);
	}

	public void completeLogin(String id, String token) {
		CTLog.getInstance().log("shell", 20000, "Zumo login complete for " + id);
		// The token is stored before the pass below runs, so messages that failed for lack of a
		// token now go out.
		Prefs.get().edit().putString(ZUMO_USER_ID, id)
				.putString(ZUMO_USER_TOKEN, token).commit();
		this.setState(PushSystem.State.connected);
		PushEngine.get().doSendMessages();
	}

	public void failedLogin() {
		CTLog.getInstance().log("shell", 40000, "Zumo login failed");
		this.setState(PushSystem.State.idle);
	}

	public void cancelledLogin() {
		CTLog.getInstance().log("shell", 30000, "Zumo login cancelled");
		this.setState(PushSystem.State.idle);
	}

	public void logout() {
		// Runs on its own thread; idle is reported only after the logout call returns.
		new Thread(new Runnable() {
			public void run() {
				ArrowUtils.doArrowLogout(PushEngine.get().getContext());
				setState(PushSystem.State.idle);
			}
		}, "ZumoLogout").start();
	}

	public Future<PushSystemInterface.SendResult> sendMessage(final PushMessage message) {
		return this.executor.submit(new Callable<PushSystemInterface.SendResult>() {
			@Override
			public PushSystemInterface.SendResult call() {
				if (message.expired()) {
					CTLog.getInstance().log("notify-send", 10000,
							"Message has expired: " + message.getId());
					return PushSystemInterface.SendResult.FailedDoNotRetry;
				}
				String token = Prefs.get().getString(ZUMO_USER_TOKEN, "");
				if (token.isEmpty()) {
					CTLog.getInstance().log("notify-send", 30000,
							"Not logged in to zumo; message kept: " + message.getId());
					// Failed keeps the message queued until completeLogin starts a new pass.
					return PushSystemInterface.SendResult.Failed;
				}
				// The array lets the callback hand back the status, and the latch makes the
				// asynchronous call blocking; -1 remains when the callback gets no response.
				final int[] status = { -1 };
				final CountDownLatch done = new CountDownLatch(1);
				try {
					MobileServiceClient client = new MobileServiceClient(
							Prefs.get().getString(ZUMO_APP_URL, ""),
							Prefs.get().getString(ZUMO_APP_KEY, ""),
							PushEngine.get().getContext());
					List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
					params.add(new Pair<String, String>("token", token));
					client.invokeApi("sendmessage",
							JsonParser.parseString(message.getJSONObject().toString()),
							"POST", params, new ApiJsonOperationCallback() {
								@Override
								public void onCompleted(JsonElement json, Exception e,
										ServiceFilterResponse response) {
									if (response != null) {
										status[0] = response.getStatus().getStatusCode();
									}
									if (e != null) {
										CTLog.getInstance().log("notify-send", 30000,
												"Zumo send error: " + e.getMessage());
									}
									done.countDown();
								}
							});
					// After sixty seconds the send counts as Failed, and a late callback result is
					// ignored.
					if (!done.await(60, TimeUnit.SECONDS)) {
						CTLog.getInstance().log("shell", 40000, "Zumo send timed out: " + message.getId());
						return PushSystemInterface.SendResult.Failed;
					}
				} catch (Exception e) {
					CTLog.getInstance().log("shell", 40000, "Failed to send zumo message: " + e.getMessage());
					return PushSystemInterface.SendResult.Failed;
				}
				// Only 2xx succeeds; every other status, including -1, returns Failed, so nothing
				// here is FailedDoNotRetry.
				if (status[0] >= 200 && status[0] < 300) {
					CTLog.getInstance().log("notify-send", 20000, "Sent message: " + message.getId());
					return PushSystemInterface.SendResult.Success;
				}
				CTLog.getInstance().log("shell", 40000, "Zumo send failed with status " + status[0]);
				if (status[0] == 401) {
					// An empty token makes later sends fail at once and the next start open the
					// login screen.
					Prefs.get().edit().putString(ZUMO_USER_TOKEN, "").commit();
				}
				return PushSystemInterface.SendResult.Failed;
			}
		});
	}

	@Override
	public void setNetworkConnected(boolean connected) {
		if (connected) {
			// The state is not changed here; the engine only starts a send pass.
			PushEngine.get().doSendMessages();
		}
	}

	public void subscribeChannel(String channel) {
		CTLog.getInstance().log("shell", 10000,
				"Zumo delivers through Azure notifications (AzureNotificationHandler), not channel " + channel);
	}

	public void unsubscribeChannel(String channel) {
		CTLog.getInstance().log("shell", 10000,
				"Zumo delivers through Azure notifications (AzureNotificationHandler), not channel " + channel);
	}
}
