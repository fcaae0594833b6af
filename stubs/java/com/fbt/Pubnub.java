package com.fbt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;

/**
 * Stand-in for a hosted publish/subscribe message service client: a small in-process message bus
 * keyed by channel, shared by every Pubnub in this process, that keeps each channel's history.
 * The keys and the ssl flag are accepted and not used.
 */
public class Pubnub {
	private static final Object LOCK = new Object();
	private static final Object STOP = new Object();
	private static final Map<String, List<Object>> HISTORY = new HashMap<String, List<Object>>();
	private static final Map<String, Map<Callback, BlockingQueue<Object>>> SUBSCRIBERS = new HashMap<String, Map<Callback, BlockingQueue<Object>>>();

	public Pubnub(String publishKey, String subscribeKey, String secretKey, boolean ssl) {
	}

	/** The last limit messages of the channel, oldest first. */
	public JSONArray history(String channel, int limit) {
		JSONArray result = new JSONArray();
		synchronized (LOCK) {
			List<Object> list = HISTORY.get(channel);
			if (list != null) {
				for (int i = Math.max(0, list.size() - limit); i < list.size(); i++) {
					result.put(list.get(i));
				}
			}
		}
		return result;
	}

	/**
	 * Blocks: connects, then hands every message published to the channel to the callback until
	 * unsubscribe is called for that callback or the thread is interrupted, then disconnects.
	 */
	public void subscribe(HashMap<String, Object> args) {
		String channel = (String) args.get("channel");
		Callback callback = (Callback) args.get("callback");
		BlockingQueue<Object> queue = new LinkedBlockingQueue<Object>();
		synchronized (LOCK) {
			Map<Callback, BlockingQueue<Object>> subs = SUBSCRIBERS.get(channel);
			if (subs == null) {
				subs = new LinkedHashMap<Callback, BlockingQueue<Object>>();
				SUBSCRIBERS.put(channel, subs);
			}
			subs.put(callback, queue);
		}
		callback.connectCallback(channel);
		try {
			for (Object message = queue.take(); message != STOP; message = queue.take()) {
				callback.subscribeCallback(channel, message);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			synchronized (LOCK) {
				Map<Callback, BlockingQueue<Object>> subs = SUBSCRIBERS.get(channel);
				if (subs != null && subs.get(callback) == queue) {
					subs.remove(callback);
				}
			}
		}
		callback.disconnectCallback(channel);
	}

	public void unsubscribe(HashMap<String, Object> args) {
		synchronized (LOCK) {
			Map<Callback, BlockingQueue<Object>> subs = SUBSCRIBERS.get(args.get("channel"));
			BlockingQueue<Object> queue = subs == null ? null : subs.remove(args.get("callback"));
			if (queue != null) {
				queue.add(STOP);
			}
		}
	}

	/** Returns [1, "Sent", timetoken], or [0, reason] when the channel or message is missing. */
	public JSONArray publish(HashMap<String, Object> args) {
		String channel = (String) args.get("channel");
		Object message = args.get("message");
		JSONArray result = new JSONArray();
		if (channel == null || message == null) {
			return result.put(0).put("Missing channel or message");
		}
		synchronized (LOCK) {
			List<Object> list = HISTORY.get(channel);
			if (list == null) {
				list = new ArrayList<Object>();
				HISTORY.put(channel, list);
			}
			list.add(message);
			Map<Callback, BlockingQueue<Object>> subs = SUBSCRIBERS.get(channel);
			if (subs != null) {
				for (BlockingQueue<Object> queue : subs.values()) {
					queue.add(message);
				}
			}
		}
		return result.put(1).put("Sent").put(String.valueOf(System.currentTimeMillis() * 10000));
	}
}
