package com.syvonix.service;

import com.syvonix.service.db.PushMessage;

import java.util.List;

/**
 * You pass objects implementing this interface to the Notifications client when you create it.
 * 
 * Then you can listen for events from the service.
 */
public interface NotificationsObserver 
{
	/**
	 * All callbacks run on the main thread, posted through IncomingHandler's main looper, so they
	 * should not block. The first argument is the callbackId of the request being answered, taken
	 * from the reply's CALLBACK_ID.
	 */
	public void connectedToService();
	public void channelAdded(String callbackId, String channel);
	public void channelRemoved(String callbackId, String channel);
	public void messageReceived(String callbackId, PushMessage message);
	public void channelList(String callbackId, List channelList);
	public void messagePosted(String callbackId, String messageId);
	public void messageNotificationCancelled(String callbackId, String callbackToCancel);
	public void allMessageNotificationsCancelled(String callbackId);
	public void messageDeleted(String callbackId, String messageId);
	public void messageAcked(String callbackId, String messageId);
	/** Called with a list of messages when the client asks for a list by calling getMessages
	 * 
	 * @param messages
	 */
	public void gotMessages(String callbackId, List messages);
	public void errorOccurred(String callbackId, String error);
	public void inboxChanged(String callbackId, PushMessage pushMessage, String changeType);
	public void inboxNotificationCancelled(String callbackId, String callbackToCancel);
	public void gotUnreadMessages(String getterCallbackId, List messages);
	public void configured(String callbackId);
	/**
	 * id is the CALLBACK_ID of the reply, i.e. the id given to receiveOutboxChanges.
	 */
	public void outboxChanged(String id, PushMessage pushMessage, String changeType);
	public void outboxNotificationCancelled(String id, String callbackToCancel);
	public void appCacheStateChanged(int state, String reason);
}
