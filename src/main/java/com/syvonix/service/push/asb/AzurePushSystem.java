/*
 * Each subscribed channel gets its own Receiver loop on a cached thread pool; the loop first
 * creates the device's subscription with PUT, then polls by deleting the head message and passes
 * each message to the observer. Sends run one at a time on a separate single-thread executor and
 * POST the message JSON to the channel's messages path. Both paths go through request, which signs
 * every call with a new SAS token built from the base URL, key name and key that configure stores
 * in Prefs. The channel-to-Receiver map is the only shared state, and unsubscribing only flags the
 * Receiver so its loop ends at the next check.
 */
package com.syvonix.service.push.asb;

import android.content.Context;
import android.provider.Settings;

import com.syvonix.service.db.NotificationsDB;
import com.syvonix.service.db.PushMessage;
import com.syvonix.service.push.PushEngine;
import com.syvonix.service.push.PushSystem;
import com.syvonix.service.push.PushSystemInterface;
import com.syvonix.utils.CTLog;
import com.syvonix.utils.HttpConnection;
import com.syvonix.utils.Prefs;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

/**
 * Push through an Azure Service Bus style REST interface: a topic per channel, one subscription
 * per device (named by its ANDROID_ID), messages received by deleting the subscription's head.
 */
public class AzurePushSystem extends PushSystem {

	/**
	 * Preference keys written by configure and read again on every request.
	 */
	private static final String ASB_BASE_URL = "asbBaseUrl";
	private static final String ASB_KEY_NAME = "asbKeyName";
	private static final String ASB_KEY = "asbKey";

	/**
	 * The cached pool gives each Receiver its own long-running thread.
	 */
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final ExecutorService sender = Executors.newSingleThreadExecutor();
	private final ConcurrentHashMap<String, Receiver> channelReceiverMap = new ConcurrentHashMap<String, Receiver>();

	@Override
	public void configure(String detail) {
		// The first field is ignored: "x,base/,keyName,secret" stores base "base", key name
		// "keyName" and key "secret"; fewer than four fields leaves the stored settings unchanged.
		String parts[] = detail.split(",");
		if (parts.length < 4) {
			CTLog.getInstance().log("shell", 40000,
					"Failed to completely configure asb push: not enough commas");
			return;
		}
		// One trailing slash is dropped because every request path starts with "/".
		String baseUrl = parts[1].endsWith("/") ? parts[1].substring(0, parts[1].length() - 1) : parts[1];
		Prefs.get().edit().putString(ASB_BASE_URL, baseUrl).putString(ASB_KEY_NAME, parts[2])
				.putString(ASB_KEY, parts[3]).commit();
	}

	public String getName() {
		return "asb";
	}

	@Override
	public void setNetworkConnected(boolean connected) {
	}

	public void start() {
		// Connected is reported as soon as the Receivers are queued, before any subscription has
		// succeeded.
		this.setState(PushSystem.State.connecting);
		for (String channel : NotificationsDB.get().getChannels()) {
			this.subscribeChannel(channel);
		}
		this.setState(PushSystem.State.connected);
	}

	public void stop() {
		for (String channel : this.channelReceiverMap.keySet()) {
			// Removing entries while iterating is allowed by ConcurrentHashMap's key set.
			this.unsubscribeChannel(channel);
		}
		this.setState(PushSystem.State.idle);
	}

	public void subscribeChannel(String channel) {
		// A channel that already has a Receiver is ignored, so repeated subscribes start no extra
		// loop.
		if (!this.channelReceiverMap.containsKey(channel)) {
			Receiver receiver = new Receiver(channel);
			this.channelReceiverMap.put(channel, receiver);
			this.executor.execute(receiver);
		}
	}

	public void unsubscribeChannel(String channel) {
		Receiver receiver = this.channelReceiverMap.remove(channel);
		if (receiver != null) {
			// The thread is not interrupted; it stops at the next check, after its current request
			// returns.
			receiver.cancelled = true;
		}
	}

	public Future<PushSystemInterface.SendResult> sendMessage(final PushMessage message) {
		return this.sender.submit(new Callable<PushSystemInterface.SendResult>() {
			@Override
			public PushSystemInterface.SendResult call() {
				if (message.expired()) {
					CTLog.getInstance().log("notify-send", 10000,
							"Message has expired: " + message.getId());
					// An expired message is reported as FailedDoNotRetry so the engine removes it
					// from the outbox.
					return PushSystemInterface.SendResult.FailedDoNotRetry;
				}
				try {
					StringBuilder body = new StringBuilder();
					int status = request("POST", "/" + encode(message.getChannel()) + "/messages",
							message.getJSONObject().toString(), body);
					if (status == 200 || status == 201) {
						CTLog.getInstance().log("notify-send", 20000, "Sent message: " + message.getId());
						return PushSystemInterface.SendResult.Success;
					}
					CTLog.getInstance().log("shell", 40000, "asb send failed with status " + status + ": " + body);
					// Client errors are final and other statuses are retried: 403 gives
					// FailedDoNotRetry and the message is dropped, while 503 gives Failed and it
					// stays queued.
					return status >= 400 && status < 500 ? PushSystemInterface.SendResult.FailedDoNotRetry
							: PushSystemInterface.SendResult.Failed;
				} catch (Exception e) {
					CTLog.getInstance().log("shell", 40000, "Failed to send asb message: " + e.getMessage());
					return PushSystemInterface.SendResult.Failed;
				}
			}
		});
	}

	private static String encode(String s) throws Exception {
		// URLEncoder writes spaces as "+", which a path segment takes literally, so "my channel"
		// becomes "my%20channel".
		return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
	}

	private static String subscriptionName() {
		Context context = PushEngine.get().getContext();
		// The device's ANDROID_ID names the subscription so each device has its own per channel;
		// without one, every such device shares the name "device".
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return id == null || id.isEmpty() ? "device" : id;
	}

	/** A Service Bus SAS token for the base URL, valid for an hour. */
	private static String sasToken(String baseUrl) throws Exception {
		String resource = encode(baseUrl);
		// The expiry is in epoch seconds, one hour ahead; the key is HMAC-SHA256 over the encoded
		// resource, a newline and the expiry, then Base64 and URL-encoded.
		long expiry = System.currentTimeMillis() / 1000 + 3600;
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(Prefs.get().getString(ASB_KEY, "").getBytes("UTF-8"), "HmacSHA256"));
		String sig = Base64.encodeBase64String(mac.doFinal((resource + "\n" + expiry).getBytes("UTF-8")));
		return "SharedAccessSignature sr=" + resource + "&sig=" + encode(sig) + "&se=" + expiry
				+ "&skn=" + Prefs.get().getString(ASB_KEY_NAME, "");
	}

	/** Makes one request; returns the status and appends the response body to out. */
	private static int request(String method, String path, String body, StringBuilder out) throws Exception {
		String baseUrl = Prefs.get().getString(ASB_BASE_URL, "");
		HttpURLConnection conn = HttpConnection.create(baseUrl + path);
		try {
			conn.setRequestMethod(method);
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(30000);
			// A new token is built for each request, so long-running receivers never carry an
			// expired one.
			conn.setRequestProperty("Authorization", sasToken(baseUrl));
			if (body != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/json");
				OutputStream os = conn.getOutputStream();
				os.write(body.getBytes("UTF-8"));
				os.close();
			}
			int status = conn.getResponseCode();
			// For statuses of 400 and up, the body is read from the error stream because
			// getInputStream throws for those statuses.
			InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
			if (in != null) {
				out.append(IOUtils.toString(in, "UTF-8"));
				in.close();
			}
			return status;
		} finally {
			// The connection is released even when writing, reading or signing throws.
			conn.disconnect();
		}
	}

	/** Keeps the device's subscription to one channel and hands on what arrives there. */
	private class Receiver implements Runnable {
		private final String channel;
		volatile boolean cancelled = false;

		Receiver(String channel) {
			this.channel = channel;
		}

		public void run() {
			// Kept per loop and reset after a 404, so the next pass creates the subscription
			// again.
			boolean subscribed = false;
			while (!this.cancelled) {
				try {
					String path = "/" + encode(this.channel) + "/subscriptions/" + encode(subscriptionName());
					StringBuilder body = new StringBuilder();
					if (!subscribed) {
						// Any status other than 200 or 201 throws, and the loop retries after the
						// one-second pause.
						int status = request("PUT", path, "", body);
						if (status != 200 && status != 201) {
							throw new Exception("subscribe returned " + status);
						}
						subscribed = true;
						CTLog.getInstance().log("shell", 20000, "asb subscribed to " + this.channel);
						// Loops back so cancellation is checked before the first receive.
						continue;
					}
					// DELETE on the head receives and removes a message in one call: 200 carries
					// it, 204 means none waited within the one-second server timeout, which paces
					// the loop without a sleep, and 404 means the subscription is gone.
					int status = request("DELETE", path + "/messages/head?timeout=1", null, body);
					if (status == 200) {
						PushMessage pm = new PushMessage(new JSONObject(body.toString()));
						pm.setProvider("asb");
						// Checked again because cancellation may arrive during the request; the
						// message is then already removed from the server and is not delivered.
						if (!this.cancelled && observer != null) {
							observer.messageReceived(pm);
						}
					} else if (status == 404) {
						subscribed = false;
						throw new Exception("unknown subscription");
					} else if (status != 204) {
						throw new Exception("receive returned " + status);
					}
				} catch (Exception e) {
					CTLog.getInstance().log("shell", 40000,
							"asb receive on " + this.channel + " failed: " + e.getMessage());
					try {
						// A one-second pause keeps repeated failures from spinning; an interrupt
						// ends the Receiver.
						Thread.sleep(1000);
					} catch (InterruptedException ie) {
						return;
					}
				}
			}
		}
	}
}
