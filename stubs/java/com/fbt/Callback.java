package com.fbt;

/**
 * Stand-in for the listener interface of a hosted publish/subscribe message service client
 * (see Pubnub, also a stand-in).
 */
public interface Callback {
	boolean subscribeCallback(String channel, Object message);

	boolean presenceCallback(String channel, Object message);

	void errorCallback(String channel, Object message);

	void connectCallback(String channel);

	void reconnectCallback(String channel);

	void disconnectCallback(String channel);
}
