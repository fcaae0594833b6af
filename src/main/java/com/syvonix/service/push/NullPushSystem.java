package com.syvonix.service.push;

import com.syvonix.service.db.PushMessage;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * The push system in use while none is configured. Messages sent through it fail and stay in the
 * outbox for a retry once a real system is configured.
 */
public class NullPushSystem extends PushSystem {

	@Override
	public String getName() {
		return "null";
	}

	@Override
	public void start() {
		if (observer != null) {
			observer.connectionStateChange(State.unconfigured);
		}
	}

	@Override
	public void stop() {
	}

	@Override
	public void configure(String configString) {
	}

	@Override
	public void subscribeChannel(String channel) {
	}

	@Override
	public void unsubscribeChannel(String channel) {
	}

	@Override
	public void setNetworkConnected(boolean connected) {
	}

	@Override
	public Future<SendResult> sendMessage(PushMessage message) {
		FutureTask<SendResult> result = new FutureTask<SendResult>(new Callable<SendResult>() {
			public SendResult call() {
				return SendResult.Failed;
			}
		});
		result.run();
		return result;
	}
}
