/*
 * Provides the PubNub-backed push system: configure stores keys in Prefs, start builds the Pubnub
 * client from them and subscribes each channel listed in NotificationsDB, and stop unsubscribes
 * them all. Each subscribed channel gets a PubNubMessageReceiver run on the shared cached thread
 * pool and tracked by channel in a concurrent map. Receivers report messages and connection
 * changes back here, and this class relays them to the inherited observer. Sending also runs on
 * that pool and returns a Future of the send result. start must run after configure and before
 * getPubNub or sendMessage use the client.
 */
package com.syvonix.service.push.pubnub;

import com.syvonix.service.db.NotificationsDB;
import com.syvonix.service.db.PushMessage;
import com.syvonix.service.push.MessageReceiveObserver;
import com.syvonix.service.push.PushSystem;
import com.syvonix.service.push.PushSystemInterface;
import com.syvonix.utils.CTLog;
import com.syvonix.utils.Prefs;
import com.fbt.Pubnub;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PubNubPushSystem extends PushSystem implements
		MessageReceiveObserver {

	private static final String PUBNUB_PUBLISH_KEY = "pubnubPublishKey";

	private static final String PUBNUB_SUBSCRIBE_KEY = "pubnubSubscribeKey";

	private static final String PUBNUB_SECRET_KEY = "pubnubSecretKey";

	private static final String PUBNUB_SSL_ON_KEY = "pubnubSslOnKey";

	Pubnub pubnub = null;
	NotificationsDB db = NotificationsDB.get();
	private ExecutorService executor = Executors.newCachedThreadPool();
	/**
	 * Maps each channel name to its active PubNubMessageReceiver; an entry is added on subscribe
	 * and removed on unsubscribe.
	 */
	private ConcurrentHashMap channelReceiverMap = new ConcurrentHashMap();

	@Override
	public void configure(String detail) {
		// Expects at least five comma-separated fields and ignores the first; for example
		// "x,pk,sk,sec,1" stores pk, sk and sec with SSL true. Every index is read before any
		// write, so a string that is too short saves none of the keys.
		try {
			String parts[] = detail.split(",");

			String publishKey = parts[1];
			String subKey = parts[2];
			String secretKey = parts[3];
			String sslOn = parts[4];
			// parseBoolean treats only "true", in any case, as true, so "1" is rewritten first;
			// any other value turns SSL off.
			if (sslOn.equals("1")) {
				sslOn = "true";
			}

			Prefs
					.get()
					.edit()
					.putString(PUBNUB_PUBLISH_KEY, publishKey)
					.commit();
			Prefs.get().edit()
					.putString(PUBNUB_SUBSCRIBE_KEY, subKey)
					.commit();
			Prefs.get().edit()
					.putString(PUBNUB_SECRET_KEY, secretKey)
					.commit();
			Prefs.get().edit()
					.putBoolean(PUBNUB_SSL_ON_KEY, Boolean.parseBoolean(sslOn))
					.commit();
		} catch (IndexOutOfBoundsException ex) {
			CTLog.getInstance().log("shell", 40000,
					"Failed to completely configure pubnub push: not enough commas");
		}

		// Written even when parsing failed; the value is the epoch time in milliseconds multiplied
		// by 10000.
		Prefs
				.get()
				.edit()
				.putLong(
						"pubnubTimeConfigured",
						new Date().getTime() * 10000).commit();
	}

	public void connected() {
		this.observer.connectionStateChange(PushSystem.State.connected);
	}

	public void disconnected() {
		this.observer.connectionStateChange(PushSystem.State.idle);
	}

	public String getName() {
		return "pubnub";
	}

	public Pubnub getPubNub() {
		return this.pubnub;
	}

	/**
	 * Receivers are given this object as their observer, so their messages pass through here.
	 */
	public void messageReceived(PushMessage message) {
		this.observer.messageReceived(message);
	}

	@Override
	public void setNetworkConnected(boolean connected) {
	}

	public void start() {
		String publishKey = Prefs.get().getString(
				PUBNUB_PUBLISH_KEY, "");
		String subKey = Prefs.get().getString(PUBNUB_SUBSCRIBE_KEY,
				"");
		String secretKey = Prefs.get().getString(PUBNUB_SECRET_KEY,
				"");
		boolean ssl = Prefs.get().getBoolean(PUBNUB_SSL_ON_KEY, false);

		// Missing preferences fall back to empty keys and SSL off.
		this.pubnub = new Pubnub(publishKey, subKey, secretKey, ssl);

		List<String> channels = this.db.getChannels();

		for (String channel : channels) {
			this.subscribeChannel(channel);
		}

	}

	public void stop() {
		Set keySet = this.channelReceiverMap.keySet();
		// ConcurrentHashMap iterators tolerate removal during iteration, so unsubscribing inside
		// the loop is allowed.
		for (Iterator iter = keySet.iterator(); iter.hasNext();) {
			String channel = (String) iter.next();
			this.unsubscribeChannel(channel);
		}
	}

	public void subscribeChannel(String channel) {
		// Subscribing a channel that is already in the map does nothing, so repeated calls start
		// no second receiver.
		if (this.channelReceiverMap.containsKey(channel) == false) {
			PubNubMessageReceiver receiver = new PubNubMessageReceiver(this,
					channel, this);

			this.executor.execute(receiver);
			this.channelReceiverMap.put(channel, receiver);
		}
	}

	public void unsubscribeChannel(String channel) {
		if (this.channelReceiverMap.containsKey(channel)) {
			PubNubMessageReceiver receiver = (PubNubMessageReceiver) this.channelReceiverMap
					.get(channel);
			receiver.cancel();
			this.channelReceiverMap.remove(channel);
		}
	}

	public Future sendMessage(final PushMessage message) {
		Callable<PushSystemInterface.SendResult> c = new Callable<PushSystemInterface.SendResult>() {
			@Override
			public PushSystemInterface.SendResult call() {

				if (message.expired()) {
					CTLog.getInstance().log("notify-send", 10000,
							"Message has expired: " + message.getId());
					return PushSystemInterface.SendResult.FailedDoNotRetry;
				}
				try {
					JSONObject jsonMessage = message.getJSONObject();
					HashMap<String, Object> args = new HashMap<String, Object>(
							2);
					args.put("channel", message.getChannel());
					args.put("message", jsonMessage);

					JSONArray array = pubnub.publish(args);
					// A publish reply whose first element is 1 means success; any other value, an
					// expired message or a JSON error gives FailedDoNotRetry.
					if (array.getInt(0) == 1) {
						CTLog.getInstance().log("notify-send", 20000,
								"Sent message: " + array.toString());
						return PushSystemInterface.SendResult.Success;
					} else {
						CTLog.getInstance().log("shell", 40000,
								"Failed to send message: " + array.toString());
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return PushSystemInterface.SendResult.FailedDoNotRetry;
			}
		};
		return this.executor.submit(c);

	}
}
