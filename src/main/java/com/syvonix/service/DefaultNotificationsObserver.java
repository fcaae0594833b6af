package com.syvonix.service;

import com.syvonix.service.db.PushMessage;

import java.util.List;

/**
 * No-op implementation of every NotificationsObserver callback. Subclass it and override only the
 * events you need; any event not overridden is dropped without effect. It can also be handed to
 * NotificationsClient until setObserver installs a real observer.
 */
public class DefaultNotificationsObserver 
	implements NotificationsObserver
{

	@Override
	public void connectedToService() {
		// Do nothing
	}

	@Override
	public void channelAdded(String callbackId, String channel) {
		// Do nothing
	}

	@Override
	public void channelRemoved(String callbackId, String channel) {
		// Do nothing
	}

	@Override
	public void messageReceived(String callbackId, PushMessage message) {
		// Do nothing
	}

	@Override
	public void channelList(String callbackId, List channelList) {
		// Do nothing
	}

	@Override
	public void messagePosted(String callbackId, String messageId) {
		// Do nothing
	}

	@Override
	public void messageNotificationCancelled(String callbackId, String callbackToCancel) {
		// Do nothing
	}

	@Override
	public void messageDeleted(String callbackId, String messageId) {
		// Do nothing
	}

	@Override
	public void messageAcked(String callbackId, String messageId) {
		// Do nothing
	}

	@Override
	public void allMessageNotificationsCancelled(String callbackId) {
		// Do nothing
	}

	@Override
	public void gotMessages(String callbackId, List messageList) {
		// Do nothing
	}

	@Override
	public void errorOccurred(String callbackId, String errorMessage) {
		// Do nothing
	}

	@Override
	public void inboxChanged(String callbackId, PushMessage pushMessage,
			String changeType) {
		// Do nothing
	}

	@Override
	public void inboxNotificationCancelled(String callbackId, String callbackToCancel) {
		// Do nothing
	}

	@Override
	public void gotUnreadMessages(String callbackId, List messageList) {
		// Do nothing
	}

	@Override
	public void configured(String callbackId) {
		// Do nothing
	}

	@Override
	public void outboxChanged(String callbackId, PushMessage pushMessage,
			String changeType) {
		// Do nothing
	}

	@Override
	public void outboxNotificationCancelled(String callbackId, String callbackToCancel) {
		// Do nothing
	}

	/**
	 * This is the only callback without a callbackId, so an override cannot tell which request led
	 * to it.
	 */
	@Override
	public void appCacheStateChanged(int state, String reason) {
		// Do nothing
	}
}
