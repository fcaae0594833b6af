package com.syvonix.service.push;

import com.syvonix.service.db.PushMessage;

import java.util.concurrent.Future;

public interface PushSystemInterface {
	public enum SendResult {
		Success, Failed, FailedDoNotRetry;
	}

	public void start();
	public void stop();
	public void configure(String configString);
	public void subscribeChannel(String channel);
	public void unsubscribeChannel(String channel);
	public Future<SendResult> sendMessage(PushMessage message);
	public String getName();
	public void setNetworkConnected(boolean connected);
	public void setObserver(PushSystemObserver observer);
}
