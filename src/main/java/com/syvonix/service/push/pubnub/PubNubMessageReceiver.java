/*
 * Listens on one PubNub channel for a PubNubPushSystem and forwards incoming messages to an
 * observer. When run on an executor thread, it first replays up to 100 history messages and then
 * subscribes with itself as the callback. The library then calls back here for connection changes
 * and live messages. Connection callbacks update the owning system's state, and cancel
 * unsubscribes with the same channel and callback pair.
 */
package com.syvonix.service.push.pubnub;

import com.syvonix.service.db.PushMessage;
import com.syvonix.service.push.MessageReceiveObserver;
import com.syvonix.utils.CTLog;
import com.fbt.Callback;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PubNubMessageReceiver implements Callback, Runnable {
	private MessageReceiveObserver messageReceiver = null;
	private String channel = "";
	private PubNubPushSystem system = null;

	public PubNubMessageReceiver(PubNubPushSystem system, String channel,
			MessageReceiveObserver messageReceiver) {
		this.messageReceiver = messageReceiver;
		this.channel = channel;
		this.system = system;
	}

	/**
	 * Each history entry is parsed on its own, so a bad entry is logged with the whole array and
	 * skipped while the rest are still delivered; unlike live messages, these entries get no
	 * provider set.
	 */
	private void getHistory() {
		CTLog.getInstance().log("shell", 10000, "Fetching pubnub history");
		JSONArray array = this.system.getPubNub().history(this.channel, 100);
		for (int i = 0; i < array.length(); i++) {
			try {
				JSONObject jsonMessage = (JSONObject) array.get(i);
				PushMessage message = new PushMessage(jsonMessage);
				this.messageReceiver.messageReceived(message);
			} catch (JSONException e) {
				CTLog.getInstance().log("shell", 30000,
						"Failed to parse message in pubnub history: "
								+ e.getMessage());
				CTLog.getInstance().log("shell", 30000,
						"Pubnub: " + array.toString());
			} catch (ClassCastException c) {
				CTLog.getInstance().log("shell", 30000,
						"Failed to parse message in pubnub history: "
								+ c.getMessage());
				CTLog.getInstance().log("shell", 30000,
						"Pubnub: " + array.toString());
			}
		}
		CTLog.getInstance().log("shell", 10000, "History fetch complete");
	}

	/**
	 * Passes this same instance as the callback, matching the arguments run used to subscribe.
	 */
	public void cancel() {
		HashMap<String, Object> args = new HashMap<String, Object>(6);
		args.put("channel", this.channel);
		args.put("callback", this);
		this.system.getPubNub().unsubscribe(args);
	}

	public void connectCallback(String channel) {
		CTLog.getInstance().log("shell", 20000, "PubNub connect");
		this.system.connected();
	}

	public void disconnectCallback(String channel) {
		CTLog.getInstance().log("shell", 30000, "PubNub disconnect");
		this.system.disconnected();
	}

	public void errorCallback(String channel, Object message) {
		CTLog.getInstance().log("shell", 40000, "PubNub Error");
	}

	public boolean presenceCallback(String channel, Object message) {
		return false;
	}

	/**
	 * A reconnect is reported the same way as a first connect, while a disconnect sets the system
	 * to idle.
	 */
	public void reconnectCallback(String channel) {
		CTLog.getInstance().log("shell", 20000, "PubNub reconnect");
		this.system.connected();
	}

	public void run() {
		this.getHistory();
		HashMap<String, Object> args = new HashMap<String, Object>(6);
		args.put("channel", this.channel);
		args.put("callback", this);
		this.system.getPubNub().subscribe(args);

		System.out.println("Finished");
	}

	/**
	 * Only JSONObject payloads become PushMessages; other payloads and any parse or delivery
	 * exception are dropped, and true is returned in every case.
	 */
	public boolean subscribeCallback(String channel, Object message) {
		try {
			if (message instanceof JSONObject) {
				PushMessage messageItem = new PushMessage((JSONObject) message);
				messageItem.setProvider("pubnub");
				this.messageReceiver.messageReceived(messageItem);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}
}
