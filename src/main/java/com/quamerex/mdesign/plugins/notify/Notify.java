/*
 * Bridges the web layer to the shared notifications client. On first use, execute obtains the
 * client from ClientConnectionWrapper, makes this plugin its observer, and dispatches each action
 * to a helper that forwards it to the client along with the Cordova callback id. Answers arrive
 * later through the NotificationsObserver methods, which rebuild a CallbackContext from that id
 * and the web view to reply once. Subscriptions for inbox, outbox and message notifications
 * instead keep their original CallbackContext in idMap, keyed by recipient or send id, and push
 * repeated keep-callback results until a cancel removes the entry.
 */
package com.quamerex.mdesign.plugins.notify;

import com.syvonix.service.NotificationsClient;
import com.syvonix.service.NotificationsObserver;
import com.syvonix.service.db.PushMessage;
import com.syvonix.service.exceptions.MDesignServiceException;
import com.syvonix.utils.CTLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Notify extends CordovaPlugin 
					implements NotificationsObserver {	
		
	/**
	 * Set once, under the lock in execute, from the wrapper's client; every helper below
	 * dereferences it directly.
	 */
	private NotificationsClient nc = null;
	private boolean isConnected = false;
	
	// Map of all the "live" calls to this object
	private Map idMap = new HashMap();	
	
	/**
	 * Like several helpers below, this one reports only a synchronous MDesignServiceException; the
	 * success reply comes later through the matching observer method, here channelAdded.
	 */
	private void addChannel(CallbackContext callback, String channel) {
		try {
			nc.addChannel(channel, callback.getCallbackId());
		} catch (MDesignServiceException e) {
			callback.error(e.getMessage());
		}
	}
	
	private void cancelAllMessageNotifications(CallbackContext callback) {
		try {
			nc.cancelAllMessageNotifications(callback.getCallbackId());
		} catch (MDesignServiceException e) {
			callback.error(e.getMessage());
		}
	}
	
	private void cancelInboxChanges(CallbackContext callback, String receive) {
		try {
			nc.cancelInboxChanges(callback.getCallbackId(), receive);
		} catch (MDesignServiceException e) {
			callback.error(e.getMessage());
		}
	}
	
	private void cancelMessageNotification(CallbackContext callback, String receive) {
		try {
			nc.cancelMessageNotification(receive, callback.getCallbackId());
		} catch (MDesignServiceException e) {
			callback.error(e.getMessage());
		}
	}
	
	private void cancelOutboxChanges(CallbackContext callback, String send) {
		try {
			nc.cancelOutboxChanges(callback.getCallbackId(), send);
		} catch (MDesignServiceException e) {
			callback.error(e.getMessage());
		}
	}

	private void deleteMessage(CallbackContext callback, String messageId) {
		try {
			nc.deleteMessage(messageId, callback.getCallbackId());
		} catch (MDesignServiceException e) {
			callback.error(e.getMessage());
		}
	}

	private void getMessages(CallbackContext callback, String channel, String users) {
        CTLog.getInstance().log("shell", 20000, "-> plug.getMessages: nc: " + nc.toString());
		try {
			nc.getMessages(channel, users, callback.getCallbackId());		
		} catch (MDesignServiceException e) {
			callback.error(e.getMessage());
		}
        CTLog.getInstance().log("shell", 20000, "<- plug.getMessages: nc: " + nc.toString());
	}

	private void getUnreadMessages(CallbackContext callback, String receiverId, String channel, String users) {
		// The client takes channel, users and receiver id in that order, which differs from this
		// method's parameter order; results come back through gotUnreadMessages.
		nc.getUnreadMessages(channel, users, receiverId, callback.getCallbackId());		
	}

	private void listChannels(CallbackContext callback) {
		try {
			nc.listChannels(callback.getCallbackId());
		} catch (MDesignServiceException e) {
			callback.error(e.getMessage());
		}	
	}

	private void messageReceivedAck(CallbackContext callback, String recipient, String messageId) {
		try {
			// Success is sent as soon as the client call returns, and the later messageAcked
			// notification is ignored.
			nc.messageReceivedAck(recipient, messageId);
			
			JSONObject json = new JSONObject();
			json.put("receive", recipient);
			json.put("messageid", messageId);
			
			callback.success();
			
		} catch (JSONException e) {
			callback.error(e.getMessage());
		}
	}

	private void receiveInboxChanges(CallbackContext callback, String recipient) {
		 // The entry is stored before subscribing so that inboxChanged can route events that
		 // arrive during or right after the call.
		 idMap.put(recipient, callback);
		 nc.receiveInboxChanges(recipient);	
	}
	
	private void receiveMessageNotification(CallbackContext callback, String recipient, String channel, String users) {
		try {
			idMap.put(recipient, callback);
			nc.receiveMessageNotification(channel, users, recipient);
		} catch (MDesignServiceException e) {
			// Removing the entry on failure keeps idMap free of a subscription that never started.
			idMap.remove(recipient);
			callback.error(e.getMessage());
		}
	}

	private void receiveOutboxChanges(CallbackContext callback, String send) {
		idMap.put(send, callback);
		nc.receiveOutboxChanges(send);
	}

	private void removeChannel(CallbackContext callback, String channel) {
		try {
			nc.removeChannel(channel, callback.getCallbackId());
		} catch (MDesignServiceException e) {
			callback.error(e.getMessage());
		}
	}

	private void sendMessage(CallbackContext callback, JSONObject message) {
		try {
			// A JSONException while building the message is reported and logged, and nothing is
			// sent.
			PushMessage pushMsg = PushMessage.createNewPushMessage(message);		
			nc.sendPushMessage(pushMsg, callback.getCallbackId());		
		} catch (MDesignServiceException e) {
			callback.error(e.getMessage());
		} catch (org.json.JSONException e) {
            callback.error(e.getMessage());
            CTLog.getInstance().log("shell", 30000, "Not sending message because: " + e.getMessage());        }
	}

	
	public void allMessageNotificationsCancelled(String callbackId) {
		// Observer methods that reply once rebuild a CallbackContext from the stored callback id
		// and the web view, so the reply reaches the JavaScript callback of the original call.
		CallbackContext ctx = new CallbackContext(callbackId, webView);
		ctx.success();
	}

	public void appCacheStateChanged(int state, String message) {
		// Do nothing
	}

	public void channelAdded(String callbackId, String id) {
		CallbackContext ctx = new CallbackContext(callbackId, webView);
		ctx.success(id);
	}

	public void channelList(String callbackId, List ids) {
		CallbackContext ctx = new CallbackContext(callbackId, webView);
		// The list of channel ids becomes a JSON array result.
		ctx.success(new JSONArray(ids));		
	}

	public void channelRemoved(String callbackId, String id) {
		CallbackContext ctx = new CallbackContext(callbackId, webView);
		ctx.success(id);		
	}

	public void configured(String callbackId) {
		// Do nothing.
	}

	public void connectedToService() {
		isConnected = true;
	}

	public void errorOccurred(String id, String message) {
		if (idMap != null) {
			
			// An id found in idMap errors that subscription's callback, and the entry stays in the
			// map afterwards; otherwise the id is treated as a plain callback id.
			CallbackContext ctx = (CallbackContext) idMap.get(id);
			if (ctx == null) {
				ctx = new CallbackContext(id, webView);
			}
			ctx.error(message);
		} else {
			CTLog.getInstance().log("shell", 30000, "errorOccurred: idMap is invalid for: " + id + "(" + message + ")");
		}
	}

	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) {
		boolean result = false;
		System.out.println("Notify: " + action);
		
		// Synchronising ensures that concurrent first calls fetch the client and register the
		// observer only once. getClient throws a RuntimeException if the wrapper has no context
		// yet.
		synchronized(this){
			if(nc == null){
				nc = ClientConnectionWrapper.get().getClient();
				nc.setObserver(this);
			}

		}		
		
		// Missing arguments become empty strings through optString, and sendMessage receives null
		// for a missing object.
		if (action.equals("addChannel")) {
			addChannel(callbackContext, args.optString(0));
			result = true;
		}
		else if (action.equals("removeChannel")) {
			removeChannel(callbackContext, args.optString(0));			
			result = true;
		}
		else if (action.equals("listChannels")) {
			listChannels(callbackContext);			
			result = true;
		}
		else if (action.equals("sendMessage")) {
			sendMessage(callbackContext, args.optJSONObject(0));
			result = true;
		}
		else if (action.equals("getMessages")) {
			getMessages(callbackContext, args.optString(0), args.optString(1));
			result = true;
		}
		else if (action.equals("getUnreadMessages")) {
			getUnreadMessages(callbackContext, args.optString(0), args.optString(1), args.optString(2)); 
			result = true;
		}
		else if (action.equals("deleteMessage")) {
			deleteMessage(callbackContext, args.optString(0)); 
			result = true;
		}
		else if (action.equals("receiveMessageNotification")) {
			receiveMessageNotification(callbackContext, args.optString(0), args.optString(1), args.optString(2));
			result = true;
		}
		else if (action.equals("receiveInboxChanges")) {
			receiveInboxChanges(callbackContext, args.optString(0));
			result = true;
		}
		else if (action.equals("messageReceivedAck")) {
			messageReceivedAck(callbackContext, args.optString(0), args.optString(1));
			result = true;
		}
		else if (action.equals("cancelMessageNotification")) {
			cancelMessageNotification(callbackContext, args.optString(0));
			result = true;
		}
		else if (action.equals("cancelAllMessageNotifications")) {
			cancelAllMessageNotifications(callbackContext);
			result = true;
		}
		else if (action.equals("cancelInboxChanges")) {
			cancelInboxChanges(callbackContext, args.optString(0));
			result = true;
		}
		else if (action.equals("receiveOutboxChanges")) {
			receiveOutboxChanges(callbackContext, args.optString(0));
			result = true;
		}
		else if (action.equals("cancelOutboxChanges")) {
			cancelOutboxChanges(callbackContext, args.optString(0));
			result = true;
		}
		// Returning false for an unrecognised action lets Cordova report it as invalid.
		return result;
	}

	public void gotMessages(String callbackId, List messages) {
        CTLog.getInstance().log("shell", 20000, "-> gotMessages: (" + messages.size() + ") id:" + callbackId);

		PushMessage msg = null;
		try {
			List itemList = new ArrayList();
			// One message that fails to convert fails the whole batch with an error, unlike
			// gotUnreadMessages below.
			for (Iterator iter = messages.iterator(); iter.hasNext();) {
				msg = (PushMessage) iter.next();
				JSONObject json = msg.getJSONObject();
				itemList.add(json);			
			}
			
			CallbackContext ctx = new CallbackContext(callbackId, webView);
			ctx.success(new JSONArray(itemList));
						
		} catch (JSONException e) {
			CallbackContext ctx = new CallbackContext(callbackId, webView);
			ctx.error(e.getMessage());
		}
        CTLog.getInstance().log("shell", 20000, "<- gotMessages: id:" + callbackId);

	}

	public void gotUnreadMessages(String callbackId, List messages) {
		JSONArray ja = new JSONArray();
		// Messages that fail to convert are logged by id and skipped, and the rest are still sent
		// with success.
		for (Iterator iter = messages.iterator(); iter.hasNext();) {
			PushMessage msg = (PushMessage) iter.next(); 
			try {
				JSONObject jMsg = msg.getJSONObject();
				ja.put(jMsg);
			} catch (JSONException e) {
				CTLog.getInstance().log("shell", 30000, "gotUnreadMessages: Failed to JSON wrap message with id: " + msg.getId());
			}
		}
		
		CallbackContext ctx = new CallbackContext(callbackId, webView);
		ctx.success(ja);
	}

	public void inboxChanged(String id, PushMessage msg, String action) {
		// Events for ids without a live subscription are only logged, and a null message sends
		// nothing.
		if (idMap != null && idMap.containsKey(id)) {
			
			if (msg != null) {
				try {
					JSONObject jsonMsg = msg.getJSONObject();
	
					JSONObject simplewrapper = new JSONObject();
					// The result has the shape {"action": action, "message": message JSON}.
					simplewrapper.put("action", action);
					simplewrapper.put("message", jsonMsg);
					
					PluginResult result = new PluginResult(PluginResult.Status.OK, simplewrapper); 
					// keepCallback keeps the JavaScript callback registered so that it fires again
					// for each later change.
					result.setKeepCallback(true);
					((CallbackContext) idMap.get(id)).sendPluginResult(result);
						  
				} catch (JSONException e) {
					((CallbackContext) idMap.get(id)).error(e.getMessage());
				}
			}
		} else {
			CTLog.getInstance().log("shell", 30000, "inboxChanged: idMap is invalid for: " + id);
		}
	}

	public void inboxNotificationCancelled(String callbackId, String id) {
		// Removes the subscription whether or not it existed and always answers success with the
		// id.
		idMap.remove(id);
		CallbackContext ctx = new CallbackContext(callbackId, webView);
		ctx.success(id);
	}

	public void messageAcked(String callbackId, String messageId) {
		// Do nothing
	}

	public void messageDeleted(String callbackId, String id) {
		CallbackContext ctx = new CallbackContext(callbackId, webView);
		ctx.success(id);
	}

	public void messageNotificationCancelled(String callbackId, String receipient) {
		// Unlike the inbox and outbox cancels, an unknown recipient is answered with an error
		// carrying that recipient.
		if (idMap != null && idMap.containsKey(receipient)) {
			idMap.remove(receipient);
			CallbackContext ctx = new CallbackContext(callbackId, webView);
			ctx.success(receipient);
		} else {
			CTLog.getInstance().log("shell", 30000, "messageNotificationCancelled: idMap is invalid for: " + receipient);
			CallbackContext ctx = new CallbackContext(callbackId, webView);
			ctx.error(receipient);
		}
	}

	public void messagePosted(String callbackId, String id) {
		CallbackContext ctx = new CallbackContext(callbackId, webView);
		ctx.success(id);
	}

	public void messageReceived(String receipient, PushMessage msg) {
		if (idMap != null && idMap.containsKey(receipient)) {
			
			try {
				// The message JSON is sent on its own, without the action wrapper that
				// inboxChanged adds.
				PluginResult result = new PluginResult(PluginResult.Status.OK, msg.getJSONObject()); 
				result.setKeepCallback(true);
				((CallbackContext) idMap.get(receipient)).sendPluginResult(result);
				
			} catch (JSONException e) {
				((CallbackContext) idMap.get(receipient)).error(e.getMessage());
				e.printStackTrace();
			}
		} else {
			CTLog.getInstance().log("shell", 30000, "inboxChanged: idMap is invalid for: " + receipient);
		}
	}

	public void outboxChanged(String id, PushMessage msg, String action) {
        // Mirrors inboxChanged for outbox subscriptions, using the same wrapper shape and
        // keep-callback results.
        if (idMap != null && idMap.containsKey(id)) {
			
			if (msg != null) {
				try {
					JSONObject jsonMsg = msg.getJSONObject();
	
					JSONObject simplewrapper = new JSONObject();
					simplewrapper.put("action", action);
					simplewrapper.put("message", jsonMsg);
					
					PluginResult result = new PluginResult(PluginResult.Status.OK, simplewrapper); 
					result.setKeepCallback(true);
					((CallbackContext) idMap.get(id)).sendPluginResult(result);
						  
				} catch (JSONException e) {
					((CallbackContext) idMap.get(id)).error(e.getMessage());
				}
			}
		} else {
			CTLog.getInstance().log("shell", 30000, "outboxChanged: idMap is invalid for: " + id);
		}
	}

	public void outboxNotificationCancelled(String callbackId, String id) {
		idMap.remove(id);
		CallbackContext ctx = new CallbackContext(callbackId, webView);
		ctx.success(id);
	}
}
