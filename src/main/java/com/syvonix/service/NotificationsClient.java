/*
 * Sends requests to NotificationsService as Android Messages whose Bundle is keyed by ServiceCalls
 * constants, and turns the service's replies back into calls on a NotificationsObserver. Each
 * request method runs checkConnected, builds a message with createMessage so that replyTo points
 * at this client's handler, fills the bundle and sends it. Replies come in on the main looper
 * through IncomingHandler into receiveMessage, which dispatches on msg.what. Callers match replies
 * to requests by the callback id they pass in, which replies carry under CALLBACK_ID. Some request
 * methods throw MDesignServiceException; others log the failure and return normally.
 */
package com.syvonix.service;

import static com.syvonix.service.ServiceCalls.*;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;

import com.syvonix.service.appcache.AppCache;
import com.syvonix.service.db.PushMessage;
import com.syvonix.service.exceptions.MDesignServiceException;
import com.syvonix.utils.CTLog;

import java.util.ArrayList;

/**
 * A client for the notifications service, which provides asynchronous access.
 */
public class NotificationsClient 
	extends ServiceClient
{
	/**
	 * Every dispatched reply goes to this observer. It is read when each message arrives, so
	 * setObserver redirects all later replies.
	 */
	NotificationsObserver mResponseInterface;

	/**
	 * Sets up the client. Context provided should be whatever context in the app makes this call
	 * (e.g. an Activity). Response interface is what is provided to receive the results.
	 * @param responseInterface
	 */
	public NotificationsClient(Context context, NotificationsObserver responseInterface) {
		// The name string must equal the service's class name, because isServiceRunning compares
		// it with each running service and connect throws when nothing matches after startService;
		// the class object builds the start and bind intents.
		super(context, "com.syvonix.service.NotificationsService", NotificationsService.class);
		mResponseInterface = responseInterface;
	}
	
	/**
	 * Wraps RemoteException in MDesignServiceException with the same message, so callers handle
	 * one checked type for both a missing connection and a failed send. mService is non-null here
	 * because each caller runs checkConnected first.
	 */
	private void sendMessage(Message msg)
		throws MDesignServiceException
	{
		try {
			mService.send(msg);
		} catch (RemoteException e) {
			e.printStackTrace();
			throw new MDesignServiceException(e.getMessage());
		}
		
	}
	
	/**
	 * Asks the service to subscribe the app to a channel.
	 * @param channelName
	 * @param callbackId
	 */
	public String addChannel(String channelName, String callbackId) throws MDesignServiceException {
		// checkConnected starts and binds the service when it isn't running, but binding completes
		// asynchronously and mService is only set in onServiceConnected, so a request made before
		// the binding finishes throws "Unable to connect to service".
		checkConnected();
		Message msg = createMessage(MSG_ADD_CHANNEL);
		Bundle b = new Bundle();
		b.putString(CHANNEL, channelName);
		b.putString(CALLBACK_ID, callbackId);
		msg.setData(b);
		sendMessage(msg);
		// Returns the caller's id unchanged; channelAdded later receives whatever CALLBACK_ID the
		// reply bundle holds, which is how a caller pairs the reply with this request.
		return callbackId;
	}
	
	/**
	 * Asks the service to unsubscribe the app from a channel.
	 * @param channelName
	 * @param callbackId
	 */
	public String removeChannel(String channelName, String callbackId) throws MDesignServiceException {
		checkConnected();
		Message msg = createMessage(MSG_REMOVE_CHANNEL);
		Bundle b = new Bundle();
		b.putString(CHANNEL, channelName);
		b.putString(CALLBACK_ID, callbackId);
		msg.setData(b);
		sendMessage(msg);
		return callbackId;
	}
	
	/**
	 * Asks to be notified of messages received on a channel.
	 * @param channel
	 * @param subchannel
	 * @param callbackId
	 */
	public String receiveMessageNotification(String channel, String subchannel, String callbackId) throws MDesignServiceException {
		checkConnected();
		Message msg = createMessage(MSG_RECEIVE_NOTIFICATION);
		Bundle b = new Bundle();
		b.putString(CHANNEL, channel);
		// Null channel or subchannel values are put into the bundle as they are here, unlike
		// getUnreadMessages, which replaces them with empty strings.
		b.putString(SUBCHANNEL, subchannel);
		b.putString(CALLBACK_ID, callbackId);
		msg.setData(b);
		sendMessage(msg);
		return callbackId;
	}
	
	/**
	 * Cancels a notification.
	 * @param callback
	 * @param callerId
	 */
	public String cancelMessageNotification(String callback, String callerId) throws MDesignServiceException {
		checkConnected();
		Message msg = createMessage(MSG_CANCEL_RECEIVE_NOTIFICATION);
		Bundle b = new Bundle();
		// The earlier registration to stop goes under CALLBACK_TO_CANCEL, while callerId
		// identifies this cancel request itself; messageNotificationCancelled gets both back from
		// the reply.
		b.putString(CALLBACK_TO_CANCEL, callback);
		b.putString(CALLBACK_ID, callerId);
		msg.setData(b);
		sendMessage(msg);
		return callerId;
	}
	
	/**
	 * Cancels all notifications created by this caller.
	 * @param callbackId
	 * @throws MDesignServiceException 
	 */
	public String cancelAllMessageNotifications(String callbackId) throws MDesignServiceException {
		checkConnected();
		Message msg = createMessage(MSG_CANCEL_ALL_RECEIVE_NOTIFICATIONS);
		Bundle b = new Bundle();
		b.putString(CALLBACK_ID, callbackId);
		msg.setData(b);
		sendMessage(msg);
		return callbackId;
	}
	
	/**
	 * Deletes a message with the given id
	 * @param id
	 * @param callbackId
	 */
	public String deleteMessage(String id, String callbackId) throws MDesignServiceException {
		checkConnected();
		Message msg = createMessage(MSG_DELETE_MESSAGE);
		Bundle b = new Bundle();
		// The message id travels under ID; the MSG_DELETE_MESSAGE reply reads the same ID and
		// CALLBACK_ID keys for messageDeleted.
		b.putString(ID, id);
		b.putString(CALLBACK_ID, callbackId);
		msg.setData(b);
		sendMessage(msg);
		return callbackId;
	}
	
	/**
	 * Get stored messages in a channel.
	 * @param channel
	 * @param subchannel 
	 * @param callbackId
	 */
	public String getMessages(String channel, String subchannel, final String callbackId) throws MDesignServiceException {
		// The exit log line is only written when sendMessage did not throw, so a lone entry line
		// marks a failed request.
		CTLog.getInstance().log("shell", 20000, "-> clie.getMessages: " + channel + "/" + subchannel + " id:" + callbackId);
		checkConnected();
		Message msg = createMessage(MSG_GET_MESSAGES);
		Bundle b = new Bundle();
		b.putString(CHANNEL, channel);
		b.putString(SUBCHANNEL, subchannel);
		b.putString(CALLBACK_ID, callbackId);
		msg.setData(b);
		sendMessage(msg);
		CTLog.getInstance().log("shell", 20000, "<- clie.getMessages: " + channel + "/" + subchannel + " id:" + callbackId);
		return callbackId;
	}
	
	/**
	 * Lists the channels to which the application has subscribed.
	 * @param callbackId
	 */
	public String listChannels(String callbackId) throws MDesignServiceException {
		checkConnected();
		Message msg = createMessage(MSG_LIST_CHANNELS);
		Bundle b = new Bundle();
		b.putString(CALLBACK_ID, callbackId);
		msg.setData(b);
		sendMessage(msg);
		return callbackId;
	}
	
	/**
	 * Sends a notification message
	 * @param message
	 * @param callbackId
	 */
	public String sendPushMessage(PushMessage message, String callbackId) throws MDesignServiceException {
		checkConnected();
		Message msg = createMessage(MSG_SEND_MESSAGE);
		Bundle b = new Bundle();
		// The PushMessage travels as a Parcelable under MESSAGE_PARCEL; the MSG_SEND_MESSAGE reply
		// reports the posted message's id to messagePosted.
		b.putParcelable(MESSAGE_PARCEL, message);
		b.putString(CALLBACK_ID, callbackId);
		msg.setData(b);
		sendMessage(msg);
		return callbackId;
	}

	/**
	 * Acknowledges receipt of a message
	 * @param callbackId
	 * @param id of the received message
	 */
	public void messageReceivedAck(String callbackId, String id) {
		// Failures are logged and swallowed here, so the caller gets no exception when the ack
		// could not be sent.
		try {
			checkConnected();
			Message msg = createMessage(MSG_ACK_MSG_RECEIPT);
			Bundle b = new Bundle();
			b.putString(CALLBACK_ID, callbackId);
			b.putString(ID, id);
			msg.setData(b);
			sendMessage(msg);
		} catch (MDesignServiceException e) {
			CTLog.getInstance().log("shell", 40000, "Failed to ack message receipt! " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Start receiving inbox changes
	 * @param callbackId of the listener
	 */
	public void receiveInboxChanges(String callbackId) {
		// Logs and swallows failures like messageReceivedAck; changes then arrive as
		// MSG_RECEIVE_STORE_CHANGE replies, each carrying a PushMessage and a change type for
		// inboxChanged.
		try {
			checkConnected();
			Message msg = createMessage(MSG_RECEIVE_STORE_CHANGE);
			Bundle b = new Bundle();
			b.putString(CALLBACK_ID, callbackId);
			msg.setData(b);
			sendMessage(msg);
		} catch (MDesignServiceException e) {
			CTLog.getInstance().log("shell", 40000, "Failed to register for store changes! " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Tell the service to stop sending inbox update events 
	 * @param notificationsCancelled 
	 */
	public void cancelInboxChanges(String callbackId, String notificationsCancelled) 
		throws MDesignServiceException
	{
		checkConnected();
		Message msg = createMessage(MSG_CANCEL_MESSAGE_STORE_NOTIFICATIONS);
		Bundle b = new Bundle();
		// notificationsCancelled names the registration made through receiveInboxChanges;
		// callbackId labels this cancel request in the inboxNotificationCancelled reply.
		b.putString(CALLBACK_TO_CANCEL, notificationsCancelled);
		b.putString(CALLBACK_ID, callbackId);
		msg.setData(b);
		sendMessage(msg);
	}

	/**
	 * Start receiving outbox changes
	 * @param callbackId of the listener
	 */
	public void receiveOutboxChanges(String callbackId) {
		try {
			checkConnected();
			Message msg = createMessage(MSG_RECEIVE_OUTBOX_CHANGE);
			Bundle b = new Bundle();
			b.putString(CALLBACK_ID, callbackId);
			msg.setData(b);
			sendMessage(msg);
		} catch (MDesignServiceException e) {
			CTLog.getInstance().log("shell", 40000, "Failed to register for outbox changes! " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Outbox counterpart of cancelInboxChanges, also throwing rather than logging; the reply goes
	 * to outboxNotificationCancelled.
	 */
	public void cancelOutboxChanges(String callbackId, String notificationsCancelled) throws MDesignServiceException {
		checkConnected();
		Message msg = createMessage(MSG_CANCEL_RECEIVE_OUTBOX_CHANGE);
		Bundle b = new Bundle();
		b.putString(CALLBACK_TO_CANCEL, notificationsCancelled);
		b.putString(CALLBACK_ID, callbackId);
		msg.setData(b);
		sendMessage(msg);
	}

	/**
	 * Get unread messages.
	 * @param channel we're interested in
	 * @param subchannel we're interested in
	 * @param receiverId that's registered any callback ids we care about
	 * @param callbackId
	 */
	public void getUnreadMessages(String channel, String subchannel, String receiverId, String callbackId) {
		try {
			checkConnected();
			Message msg = createMessage(MSG_GET_UNREAD_MESSAGES);
			Bundle b = new Bundle();
			// Null channel, subchannel and receiverId are sent as empty strings, but a null
			// callbackId is sent as null. For example, (null, "news", null, "cb1") sends channel
			// "", subchannel "news", receiver_id "" and callbackid "cb1".
			if( channel==null ) {
				channel = "";
			}
			b.putString(CHANNEL, channel);
			if( subchannel==null ) {
				subchannel = "";
			}
			b.putString(SUBCHANNEL, subchannel);
			if( receiverId==null ) {
				receiverId = "";
			}
			b.putString(RECEIVER_ID, receiverId);
			b.putString(CALLBACK_ID, callbackId);
			msg.setData(b);
			sendMessage(msg);
		} catch (MDesignServiceException e) {
			CTLog.getInstance().log("shell", 40000, "Failed to get unread messages! " + e.getMessage());
			e.printStackTrace();
		}		
	}

	/**
	 * Receive an incoming message on the service, sent to us from the service.
	 */
	@Override
	protected void receiveMessage(Message msg) {
		// Runs on the main thread, because IncomingHandler is built on the main looper. Each case
		// reads the keys the service put into the reply bundle; a key that is absent yields null,
		// or 0 for getInt, and that value is passed straight to the observer.
		switch (msg.what) {
			case MSG_REGISTER_CLIENT: {
				// onServiceConnected sends MSG_REGISTER_CLIENT when binding completes; a reply
				// with that code is reported as connectedToService.
				mResponseInterface.connectedToService();
			} break;

			case MSG_ADD_CHANNEL: {
				String channel = msg.getData().getString(CHANNEL);
				String id = msg.getData().getString(CALLBACK_ID);
				mResponseInterface.channelAdded(id, channel);
			} break;

			case MSG_REMOVE_CHANNEL: {
				String channel = msg.getData().getString(CHANNEL);
				String id = msg.getData().getString(CALLBACK_ID);
				mResponseInterface.channelRemoved(id, channel);
			} break;

			case MSG_RECEIVE_NOTIFICATION: {
				PushMessage message = msg.getData().getParcelable(MESSAGE_PARCEL);
				String id = msg.getData().getString(CALLBACK_ID);
				mResponseInterface.messageReceived(id, message);
			} break;

			case MSG_LIST_CHANNELS: {
				ArrayList<String> channels = msg.getData().getStringArrayList(CHANNEL_LIST);
				String id = msg.getData().getString(CALLBACK_ID);
				mResponseInterface.channelList(id, channels);
			} break;

			case MSG_ERROR: {
				String id = msg.getData().getString(CALLBACK_ID);
				String error = msg.getData().getString(ERROR_MESSAGE);
				mResponseInterface.errorOccurred(id, error);
			} break;

			case MSG_SEND_MESSAGE: {
				// Here id is the posted message's id and callback is the request's callback id;
				// messagePosted takes them in the reverse order.
				String id = msg.getData().getString(ID);
				String callback = msg.getData().getString(CALLBACK_ID);
				mResponseInterface.messagePosted(callback, id);
			} break;

			case MSG_CANCEL_RECEIVE_NOTIFICATION: {
				String id = msg.getData().getString(CALLBACK_ID);
				String callbackToCancel = msg.getData().getString(CALLBACK_TO_CANCEL);
				mResponseInterface.messageNotificationCancelled(id, callbackToCancel);
			} break;

			case MSG_CANCEL_ALL_RECEIVE_NOTIFICATIONS: {
				String id = msg.getData().getString(CALLBACK_ID);
				mResponseInterface.allMessageNotificationsCancelled(id);
			} break;

			case MSG_DELETE_MESSAGE: {
				String id = msg.getData().getString(CALLBACK_ID);
				String messageId = msg.getData().getString(ID);
				mResponseInterface.messageDeleted(id, messageId);
			} break;

			case MSG_GET_MESSAGES: {
				// Raw ArrayList of parcelled messages; the observer receives it as an untyped
				// List.
				ArrayList messages = msg.getData().getParcelableArrayList(MESSAGE_PARCEL_LIST);
				String id = msg.getData().getString(CALLBACK_ID);
				mResponseInterface.gotMessages(id, messages);
			} break;

			case MSG_ACK_MSG_RECEIPT: {
				String id = msg.getData().getString(CALLBACK_ID);
				String messageId = msg.getData().getString(ID);
				mResponseInterface.messageAcked(id, messageId);
			} break;

			case MSG_RECEIVE_STORE_CHANGE:  {
				String id = msg.getData().getString(CALLBACK_ID);
				String changeType = msg.getData().getString(MESSAGE_CHANGE_TYPE);
				PushMessage pushMessage = msg.getData().getParcelable(MESSAGE_PARCEL);
				mResponseInterface.inboxChanged(id, pushMessage, changeType);
			} break;

			case MSG_GET_UNREAD_MESSAGES: {
				ArrayList messages = msg.getData().getParcelableArrayList(MESSAGE_PARCEL_LIST);
				String id = msg.getData().getString(CALLBACK_ID);
				mResponseInterface.gotUnreadMessages(id, messages);
			} break;

			case MSG_CANCEL_MESSAGE_STORE_NOTIFICATIONS: {
				String id = msg.getData().getString(CALLBACK_ID);
				String callbackToCancel = msg.getData().getString(CALLBACK_TO_CANCEL);
				mResponseInterface.inboxNotificationCancelled(id, callbackToCancel);
			} break;

			case MSG_CONFIGURE: {
				String id = msg.getData().getString(CALLBACK_ID);
				mResponseInterface.configured(id);
			} break;

			case MSG_RECEIVE_OUTBOX_CHANGE: {
				String id = msg.getData().getString(CALLBACK_ID);
				String changeType = msg.getData().getString(MESSAGE_CHANGE_TYPE);
				PushMessage pushMessage = msg.getData().getParcelable(MESSAGE_PARCEL);
				mResponseInterface.outboxChanged(id, pushMessage, changeType);
			} break;

			case MSG_CANCEL_RECEIVE_OUTBOX_CHANGE: {
				String id = msg.getData().getString(CALLBACK_ID);
				String callbackToCancel = msg.getData().getString(CALLBACK_TO_CANCEL);
				mResponseInterface.outboxNotificationCancelled(id, callbackToCancel);
			} break;

			case MSG_APP_CACHE_STATE_CHANGE: {
				// The state integer and the detail text come from the service's reply to
				// requestAppCacheStatusChanges.
				int state = msg.getData().getInt(APPCACHE_STATE);
				String reason = msg.getData().getString(APPCACHE_DETAIL);
				mResponseInterface.appCacheStateChanged(state, reason);
			} break;
			
			// These replies carry no data that is read; they are turned into appCacheStateChanged
			// with a fixed AppCache constant and an empty reason, so observers handle every app
			// cache event in one method.
			case MSG_APP_CACHE_START:
				mResponseInterface.appCacheStateChanged(AppCache.CACHE_STARTED, "");
				break;

			case MSG_APP_CACHE_SWAP:
				mResponseInterface.appCacheStateChanged(AppCache.CACHE_SWAPPED, "");
				break;
				
			// Codes without a case, such as MSG_UNREGISTER_CLIENT and MSG_UI_AVAILABLITY, are
			// dropped without notifying the observer.
			default: {
				// do nothing!
			}
		}
		
	}
	
	/**
	 * As a client, you can set this to change where it sends messages.
	 * @param observer
	 */
	public void setObserver(NotificationsObserver observer) { 
		// Replies already queued on the main looper are delivered to the new observer.
		mResponseInterface = observer;
	}

	/**
	 * Registers interest in changes to the apps cache
	 */
	public void requestAppCacheStatusChanges() {
		try {
			checkConnected();
			// The message has no bundle and so no callback id; updates come back as
			// MSG_APP_CACHE_STATE_CHANGE replies.
			sendMessage(createMessage(MSG_APP_CACHE_STATE_CHANGE));
		} catch (MDesignServiceException e) {
			CTLog.getInstance().log("shell", 40000, "Failed to request appcache changes! " + e.getMessage());
			e.printStackTrace();
		}		
	}

	
	/**
	 * Asks the service to swap the cached app
	 */
	public void swapAppCache() {
		try {
			checkConnected();
			sendMessage(createMessage(MSG_APP_CACHE_SWAP));
		} catch (MDesignServiceException e) {
			CTLog.getInstance().log("shell", 40000, "Failed to request appcache swap! " + e.getMessage());
			e.printStackTrace();
		}		
	}

	/**
	 * Asks the service to start the app cache
	 * @param force
	 */
	public void startAppCache(boolean force) {
		try {
			checkConnected();
			Message msg = createMessage(MSG_APP_CACHE_START);
			Bundle b = new Bundle();
			// The force flag is the only payload and goes under FORCE; a MSG_APP_CACHE_START reply
			// becomes appCacheStateChanged with AppCache.CACHE_STARTED.
			b.putBoolean(FORCE, force);
			msg.setData(b);
			sendMessage(msg);
		} catch (MDesignServiceException e) {
			CTLog.getInstance().log("shell", 40000, "Failed to request appcache start! " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Sends the flag under UI_AVAILABLE with no callback id; a reply with this code has no case in
	 * receiveMessage.
	 */
	public void setUiAvailable(boolean uiAvailable) {
		try {
			checkConnected();
			Message msg = createMessage(MSG_UI_AVAILABLITY);
			Bundle b = new Bundle();
			b.putBoolean(UI_AVAILABLE, uiAvailable);
			msg.setData(b);
			sendMessage(msg);
		} catch (MDesignServiceException e) {
			CTLog.getInstance().log("shell", 40000, "Failed to setUiAvailable! " + e.getMessage());
			e.printStackTrace();
		}		
	}

	/**
	 * Throws on failure and returns nothing, unlike most other requests; the MSG_CONFIGURE reply
	 * calls configured with the CALLBACK_ID it carries.
	 */
	public void configure(String configString, String callbackId) throws MDesignServiceException {
		checkConnected();
		Message msg = createMessage(MSG_CONFIGURE);
		Bundle b = new Bundle();
		b.putString(CONFIG_STRING, configString);
		b.putString(CALLBACK_ID, callbackId);
		msg.setData(b);
		sendMessage(msg);
	}

}
