/*
 * Runs a foreground Android service that bound clients talk to through a Messenger: onBind hands
 * out mMessenger, whose IncomingHandler reads the command code and Bundle fields of each incoming
 * Message and calls the matching service method. Most command methods forward to the PushEngine or
 * NotificationsDB singletons, then answer the caller's replyTo Messenger with a Message carrying
 * the same code and echoing the callbackid, or with MSG_ERROR through transmitError if the call
 * threw. onCreate, which Android runs before any bind, sets up Prefs, the shared AppCache, the
 * foreground notification, the push, location and device-status engines and a connectivity
 * receiver, and onDestroy stops them again. Later push state changes redraw the notification
 * through changeNotificationState.
 */
package com.syvonix.service;

import static com.syvonix.service.ServiceCalls.*;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;

import com.bugsense.trace.BugSenseHandler;
import com.syvonix.R;
import com.syvonix.service.appcache.AppCache;
import com.syvonix.service.appcache.AppCacheFailure;
import com.syvonix.service.db.NotificationsDB;
import com.syvonix.service.db.PushMessage;
import com.syvonix.service.devicestatus.DeviceStatusEngine;
import com.syvonix.service.location.LocationEngine;
import com.syvonix.service.push.PushEngine;
import com.syvonix.service.push.PushSystem;
import com.syvonix.service.push.PushSystem.State;
import com.syvonix.utils.CTLog;
import com.syvonix.utils.Prefs;
import com.syvonix.utils.crypto.TripleDES;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class NotificationsService extends Service {
	/**
	 * Static, so it is shared by every instance; each onCreate replaces it with a new AppCache for
	 * the current service. appCacheStart and appCacheSwap use it without a null check, so they
	 * rely on onCreate having run.
	 */
	private static AppCache appCache;
	/**
	 * Set only by appCacheStateChangeRequest from a client's replyTo; sendAppCacheStatusChange
	 * sends to it, so a client must ask for state changes before any are sent.
	 */
	private Messenger appCacheMessenger;
	/**
	 * Kept in a field so that onDestroy can unregister the same receiver that listenForNetwork
	 * registered.
	 */
	private BroadcastReceiver broadcastReceiver;
	
	/**
	 * Messenger that clients use to send commands to the service.
	 */
	final Messenger mMessenger = new Messenger(new IncomingHandler(this));
	/**
	 * Messengers of registered clients; adding and removing lock on the list itself as well as on
	 * the service.
	 */
	private final List mClients = new ArrayList();

	/**
	 * Hands this service to PushEngine as its context at construction time, earlier than onCreate,
	 * which later also calls setService.
	 */
	public NotificationsService() {
		PushEngine.get().setContext(this);
		CTLog.getInstance().log("shell", 20000, "Service constructed...");
	}

	/**
	 * Acknowledges receipt of message id through PushEngine; on success the reply echoes both
	 * callbackid and id under MSG_ACK_MSG_RECEIPT. On failure the error is logged here and again
	 * inside transmitError, and the early return keeps a failed call from also producing a success
	 * reply.
	 */
	final void ackMessageReceipt(Message replyMessage, String callbackid, String id) {
		try {
			PushEngine.get().ackMessageReceipt(callbackid, id);
		} catch (Exception e) {
			CTLog.getInstance().log("shell", 40000, e.getMessage());
			transmitError(replyMessage, callbackid, e);
			return;
		}
		
		Message message = Message.obtain(null, MSG_ACK_MSG_RECEIPT);
		Bundle b = new Bundle();
		b.putString("callbackid", callbackid);
		b.putString("id", id);
		message.setData(b);
		
		try {
			replyMessage.replyTo.send(message);
		} catch (RemoteException e) {
			CTLog.getInstance().log("shell", 40000, "Failed to reply to ack Message request: " + e.getMessage());
		}
	}

	/**
	 * Adds the channel through PushEngine and replies with the channel name and callbackid;
	 * removeChannel uses the same reply shape under MSG_REMOVE_CHANNEL.
	 */
	final void addChannel(Message replyMessage, String callbackid, String channel) {
		try {
			PushEngine.get().addChannel(channel);
		} catch (Exception e) {
			transmitError(replyMessage, callbackid, e);
			return;
		}

		Message message = Message.obtain(null, MSG_ADD_CHANNEL);
		Bundle b = new Bundle();
		b.putString("channel", channel);
		b.putString("callbackid", callbackid);
		message.setData(b);
		
		try {
			replyMessage.replyTo.send(message);
		} catch (RemoteException e) {
			CTLog.getInstance().log("shell", 40000, "Failed to reply to addChannel request: " + e.getMessage());
		}
	}

	// MSG_REGISTER_CLIENT
	final synchronized void addClient(Messenger messenger) {
		// Registers the client's Messenger and sends it an empty MSG_REGISTER_CLIENT message as
		// confirmation. The list does not check for duplicates, so registering the same Messenger
		// twice stores it twice.
		synchronized (mClients) {
			mClients.add(messenger);
		}
		Message message = Message.obtain(null, MSG_REGISTER_CLIENT);
		try {
			messenger.send(message);
		} catch (RemoteException e) {
			CTLog.getInstance().log("shell", 40000, "Failed to send client registration reply");
		}
	}

	/**
	 * Cancels every message-receive subscription in PushEngine; the reply carries only the
	 * callbackid.
	 */
	final void cancelAllReceiveMessageNotification(Message replyMessage, String callbackid) {
		try {
			PushEngine.get().cancelAllReceiveMessageNotifications();
		} catch (Exception e) {
			transmitError(replyMessage, callbackid, e);
			return;
		}
		
		Message message = Message.obtain(null, MSG_CANCEL_ALL_RECEIVE_NOTIFICATIONS);
		Bundle b = new Bundle();
		b.putString("callbackid", callbackid);
		message.setData(b);
		
		try {
			replyMessage.replyTo.send(message);
		} catch (RemoteException e) {
			CTLog.getInstance().log("shell", 40000, "Failed to reply to deleteMessage request: " + e.getMessage());
		}
	}

	/**
	 * callback_to_cancel names the earlier subscription to drop, while callbackid identifies this
	 * request; both are echoed back so the client can match the reply to either.
	 */
	final void cancelReceiveMessageNotification(Message replyMessage, String callback_to_cancel, String callbackid) {
		try {
			PushEngine.get().cancelReceiveMessageNotification(callback_to_cancel);
		} catch (Exception e) {
			transmitError(replyMessage, callbackid, e);
			return;
		}
		
		Message message = Message.obtain(null, MSG_CANCEL_RECEIVE_NOTIFICATION);
		Bundle b = new Bundle();
		b.putString("callbackid", callbackid);
		b.putString("callback_to_cancel", callback_to_cancel);
		message.setData(b);
		
		try {
			replyMessage.replyTo.send(message);
		} catch (RemoteException e) {
			CTLog.getInstance().log("shell", 40000, "Failed to reply to cancelReceiveMessageNotification request: " + e.getMessage());
		}
	}

	/**
	 * Deletes message id through PushEngine and echoes id and callbackid back on success.
	 */
	final void deleteMessage(Message replyMessage, String id, String callbackid) {
		try {
			PushEngine.get().deleteMessage(id);
		} catch (Exception e) {
			transmitError(replyMessage, callbackid, e);
			return;
		}
		
		Message message = Message.obtain(null, MSG_DELETE_MESSAGE);
		Bundle b = new Bundle();
		b.putString("callbackid", callbackid);
		b.putString("id", id);
		message.setData(b);
		
		try {
			replyMessage.replyTo.send(message);
		} catch (RemoteException e) {
			CTLog.getInstance().log("shell", 40000, "Failed to reply to deleteMessage request: " + e.getMessage());
		}
	}

	/**
	 * Attaches extra crash-report data to BugSenseHandler: the telephony device id when it is
	 * present and non-empty, and the stored username and host preferences, each passed through
	 * TripleDES.encrypt first. A preference that was never set falls back to the literal "<unset>"
	 * before encryption. It reads Prefs.get(), so Prefs.create must already have run, which
	 * onCreate does first.
	 */
	private void doStartBugsense() {
		CTLog.getInstance().log("shell", 20000, "Started bugsense in Service");
		String phoneId = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		TripleDES t3des = new TripleDES();
		if (phoneId != null && !phoneId.isEmpty()) {
			BugSenseHandler.addCrashExtraData("DeviceId", t3des.encrypt(phoneId));
		}
		BugSenseHandler.addCrashExtraData("Username", t3des.encrypt(Prefs.get().getString("usernameCredentialEdit", "<unset>")));
		BugSenseHandler.addCrashExtraData("Host", t3des.encrypt(Prefs.get().getString("hostConnectionEdit", "<unset>")));
	}

	/**
	 * Fetches inbox messages for channel/subchannel from NotificationsDB and returns them under
	 * "message_parcel_list". The result is copied into an ArrayList because
	 * Bundle.putParcelableArrayList accepts only that type.
	 */
	final void getMessages(Message replyMessage, String channel, String subchannel, String callbackid) {
		CTLog.getInstance().log("shell", 20000, "-> serv.getMessages: " + channel + "/" + subchannel + " id:" + callbackid);
		ArrayList<PushMessage> messages;
		try {
			messages = new ArrayList<PushMessage>(NotificationsDB.get().getInboxMessages(channel, subchannel, false));
		} catch (Exception e) {
			transmitError(replyMessage, callbackid, e);
			return;
		}
		
		Message message = Message.obtain(null, MSG_GET_MESSAGES);
		Bundle b = new Bundle();
		b.putParcelableArrayList("message_parcel_list", messages);
		b.putString("callbackid", callbackid);
		message.setData(b);
		
		try {	
			replyMessage.replyTo.send(message);
		} catch (RemoteException e) {
			CTLog.getInstance().log("shell", 40000, "Failed to reply to getMessages request: " + e.getMessage());
		}
		// Logged after the reply attempt, even when sending failed, with the number of messages
		// fetched.
		CTLog.getInstance().log("shell", 20000, "<- serv.getMessages: (" + messages.size() + ") " + channel + "/" + subchannel + " id:" + callbackid);
	}

	/**
	 * Turns a push state into the text shown in the foreground notification; a state not listed
	 * here, including null, yields "???".
	 */
	private CharSequence getStringForState(State state) {
		CharSequence msg;
		if (state == PushSystem.State.idle) {
			msg = getString(R.string.PushSystem_State_Idle);
		} else if (state == PushSystem.State.connecting) {
			msg = getString(R.string.PushSystem_State_Connecting);
		} else if (state == PushSystem.State.connected) {
			msg = getString(R.string.PushSystem_State_Connected);
		} else if (state == PushSystem.State.disconnecting) {
			msg = getString(R.string.PushSystem_State_Disconnecting);
		} else if (state == PushSystem.State.unconfigured) {
			msg = getString(R.string.PushSystem_State_Unconfigured);
		} else if (state == PushSystem.State.reconnecting) {
			msg = getString(R.string.PushSystem_State_Reconnecting);
		} else if (state == State.active) {
			msg = getString(R.string.PushSystem_State_Active);
		} else {
			msg = "???";
		}
		return msg;
	}

	/**
	 * Like getMessages, but asks NotificationsDB for undelivered inbox messages for the given
	 * listening user; the dispatcher fills listening_user_id from the Bundle key "receiver_id".
	 */
	final void getUnreadMessages(Message replyMessage, String channel, String subchannel, String listening_user_id, String callbackid) {
		ArrayList<PushMessage> messages;
		try {
			messages = new ArrayList<PushMessage>(NotificationsDB.get().getUndeliveredInboxMessages(channel, subchannel, listening_user_id));
		} catch (Exception e) {
			CTLog.getInstance().log("shell", 40000, e.getMessage());
			transmitError(replyMessage, callbackid, e);
			return;
		}
		
		Message message = Message.obtain(null, MSG_GET_UNREAD_MESSAGES);
		Bundle b = new Bundle();
		b.putParcelableArrayList("message_parcel_list", messages);
		b.putString("callbackid", callbackid);
		message.setData(b);
		
		try {
			replyMessage.replyTo.send(message);
		} catch (RemoteException e) {
			CTLog.getInstance().log("shell", 40000, "Failed to reply to getUnreadMessages request: " + e.getMessage());
		}
	}

	/**
	 * Copies the channel names into an ArrayList, as putStringArrayList requires, and returns them
	 * under "channel_list".
	 */
	final void listChannels(Message replyMessage, String callbackid) {
		ArrayList<String> channels;
		try {
			channels = new ArrayList<String>(NotificationsDB.get().getChannels());
		} catch (Exception e) {
			transmitError(replyMessage, callbackid, e);
			return;
		}
		
		Message message = Message.obtain(null, MSG_LIST_CHANNELS);
		Bundle b = new Bundle();
		b.putStringArrayList("channel_list", channels);
		b.putString("callbackid", callbackid);
		message.setData(b);
		
		try {
			replyMessage.replyTo.send(message);
		} catch (RemoteException e) {
			CTLog.getInstance().log("shell", 40000, "Failed to reply to listChannels request: " + e.getMessage());
		}
	}

	/**
	 * Registers a receiver for connectivity-change broadcasts that recomputes the overall
	 * connected flag on each broadcast.
	 */
	private void listenForNetwork() {
		broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				android.net.NetworkInfo[] nis = cm.getAllNetworkInfo();
				System.out.println(nis);
				// The device counts as connected if any network reports isConnected: with wifi
				// disconnected and mobile connected the loop yields true, and with an empty array
				// it stays false.
				boolean conn = false;
				for (android.net.NetworkInfo ni : nis) {
					if (ni.isConnected()) {
						conn = true;
					}
				}
				System.out.println("Connected: " + conn);
				// Each broadcast passes the freshly computed flag to PushEngine, so repeated
				// broadcasts with an unchanged state repeat the call.
				PushEngine.get().setNetworkConnected(conn);
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(broadcastReceiver , filter);
	}

	/**
	 * No success reply is sent from here; only a thrown exception is answered, through
	 * transmitError. The request Message, callbackid, channel, subchannel and this service are
	 * handed to PushEngine.
	 */
	final void receiveMessageNotification(Message replyMessage, String callbackid, String channel, String subchannel) {
		try {
			PushEngine.get().receiveMessageNotification(replyMessage, callbackid, channel, subchannel, this);
		} catch (Exception e) {
			transmitError(replyMessage, callbackid, e);
		}
	}

	/**
	 * Same pattern as receiveMessageNotification: only a failure is answered here.
	 */
	final void receiveStoreChangeNotification(Message replyMessage, String callbackid) {
		try {
			PushEngine.get().receiveStoreChangeNotification(replyMessage, callbackid, this);
		} catch (Exception e) {
			transmitError(replyMessage, callbackid, e);
		}
	}

	/**
	 * Removes the channel through PushEngine; on failure the early return means only MSG_ERROR is
	 * sent.
	 */
	final void removeChannel(Message replyMessage, String callbackid, String channel) {
		try {
			PushEngine.get().removeChannel(channel);
		} catch (Exception e) {
			transmitError(replyMessage, callbackid, e);
			return;
		}
		
		Message message = Message.obtain(null, MSG_REMOVE_CHANNEL);
		Bundle b = new Bundle();
		b.putString("channel", channel);
		b.putString("callbackid", callbackid);
		message.setData(b);
		
		try {
			replyMessage.replyTo.send(message);
		} catch (RemoteException e) {
			CTLog.getInstance().log("shell", 40000, "Failed to reply to removeChannel request: " + e.getMessage());
		}
	}

	/**
	 * Removes the first matching Messenger; an unknown one leaves the list unchanged.
	 */
	final synchronized void removeClient(Messenger messenger) {
		synchronized (mClients) {
			mClients.remove(messenger);
		}
	}

	/**
	 * Overwrites the message's date with the current time in milliseconds before PushEngine sends
	 * it, so the stored date reflects submission time; the reply returns the message id and
	 * callbackid.
	 */
	final void sendMessage(Message replyMessage, PushMessage parcel, String callbackid) {
		try {
			parcel.setDate(new Date().getTime());			// Reset date to now.
			PushEngine.get().sendPushMessage(parcel);
		} catch (Exception e) {
			transmitError(replyMessage, callbackid, e);
			return;
		}
		Message message = Message.obtain(null, MSG_SEND_MESSAGE);
		Bundle b = new Bundle();
		b.putString("id", parcel.getId());
		b.putString("callbackid", callbackid);
		message.setData(b);
		
		try {	
			replyMessage.replyTo.send(message);
		} catch (RemoteException e) {
			CTLog.getInstance().log("shell", 40000, "Failed to reply to sendMessage request: " + e.getMessage());
		}
	}

	/**
	 * Adds crash-report data only when the assets root lists a file named "usebugsense.txt"; if
	 * listing the assets throws, it prints the stack trace and adds the data anyway.
	 */
	private void startBugsense() {
		try {
			if (Arrays.asList(getAssets().list("")).contains("usebugsense.txt")) {
				doStartBugsense();
			}
		} catch (IOException e) {
			e.printStackTrace();
			doStartBugsense();
		}
	}

	/**
	 * Sends MSG_ERROR to the requester with the exception message under "error_message" and the
	 * request's callbackid, so the client can fail that one pending call. The message is null for
	 * an exception created without one.
	 */
	private void transmitError(Message replyMessage, String callbackid, Exception e) {
		CTLog.getInstance().log("shell", 40000, e.getMessage());
		Message message = Message.obtain(null, MSG_ERROR);
		Bundle b = new Bundle();
		b.putString("error_message", e.getMessage());
		b.putString("callbackid", callbackid);
		message.setData(b);
		
		try {
			replyMessage.replyTo.send(message);
		} catch (RemoteException e1) {
			CTLog.getInstance().log("shell", 40000, "Failed to reply to transmitError request: " + e1.getMessage());
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Every bound client gets the same Messenger binder, so all commands funnel into the
		// single IncomingHandler.
		return mMessenger.getBinder();
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Prefs must exist before startBugsense, which reads preferences.
		Prefs.create(this);

		startBugsense();
		// Falls back to "?" if the package info cannot be found; the value is used only for the
		// log line.
		String ver = "?";
		try {
			ver = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		CTLog.getInstance().log("shell", 20000, "Service created, version: " + ver);
		
		appCache = new AppCache(this);

		// Tapping the notification opens the component com.syvonix.dwblive, with CLEAR_TOP and
		// SINGLE_TOP so an existing instance is reused rather than stacked.
		Intent intent = new Intent();
		ComponentName componentname = new ComponentName("com.syvonix", "com.syvonix" + ".dwblive");
		intent.setComponent(componentname);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
				intent, 0);
		Notification notification = new NotificationCompat.Builder(this)
				.setContentTitle(getString(R.string.activeServiceNotification_alert))
				.setContentText(getString(R.string.activeServiceNotification_alert_long))
				.setSmallIcon(R.drawable.disconnected)
				.setContentIntent(pendingIntent)
				.getNotification();
		// FLAG_NO_CLEAR keeps the notification from being removed by a clear-all.
		notification.flags |= Notification.FLAG_NO_CLEAR;
		// startForeground needs a non-zero id; changeNotificationState passes the same id, so its
		// later calls replace this notification instead of adding another.
		startForeground(0x1c740031, notification);

		// Expiry housekeeping runs and the service is attached before the push engine starts.
		PushEngine.get().doExpiryHousekeeping();
		PushEngine.get().setService(this);
		PushEngine.get().start();
		
		LocationEngine.get().start();
		DeviceStatusEngine.get().start();
		
		// Registered last; onDestroy unregisters this receiver before stopping the engines.
		listenForNetwork();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(broadcastReceiver);
		PushEngine.get().stop(false);
		LocationEngine.get().stop();
		DeviceStatusEngine.get().stop();
	}

	public void receiveOutboxChanges(Message replyMessage, String callbackid) {
		try {
			PushEngine.get().receiveOutboxNotification(replyMessage, callbackid, this);
		} catch (Exception e) {
			transmitError(replyMessage, callbackid, e);
		}
	}

	/**
	 * Passes config_string to the static PushSystem.reconfigure; success replies MSG_CONFIGURE
	 * with only the callbackid.
	 */
	public void reconfigure(Message replyMessage, String callbackid, String config_string) {
		try {
			PushSystem.reconfigure(config_string);
		} catch (Exception e) {
			CTLog.getInstance().log("shell", 40000, e.getMessage());
			transmitError(replyMessage, callbackid, e);
			return;
		}
		
		Message message = Message.obtain(null, MSG_CONFIGURE);
		Bundle b = new Bundle();
		b.putString("callbackid", callbackid);
		message.setData(b);
		
		try {
			replyMessage.replyTo.send(message);
		} catch (RemoteException e) {
			CTLog.getInstance().log("shell", 40000, "Failed to reply to reconfigure request: " + e.getMessage());
		}
	}

	/**
	 * Sends an app-cache state and detail text to the single messenger recorded by
	 * appCacheStateChangeRequest, not to the registered clients list.
	 */
	public void sendAppCacheStatusChange(int state, String detail) {
		Message message = Message.obtain(null, MSG_APP_CACHE_STATE_CHANGE);
		Bundle b = new Bundle();
		b.putInt("appcache_state", state);
		b.putString("appcache_detail", detail);
		message.setData(b);
		
		try {
			appCacheMessenger.send(message);
		} catch (RemoteException e) {
			CTLog.getInstance().log("shell", 40000, "Failed to send appcache change message");
		}
	}

	/**
	 * contains_message_parcel tells the receiver whether message_parcel is present: a null parcel
	 * gives false and no parcel key, while changeType and callbackid are still sent.
	 */
	public void sendOutboxReply(Messenger replyTo, String callbackid, PushMessage parcel, String changeType) {
		Message message = Message.obtain(null, MSG_RECEIVE_OUTBOX_CHANGE);
		Bundle b = new Bundle();
		b.putBoolean("contains_message_parcel", parcel!=null);
		if (parcel != null) {
			b.putParcelable("message_parcel", parcel);
		}
		b.putString("callbackid", callbackid);
		b.putString("message_change_type", changeType);
		message.setData(b);
		
		try {
			replyTo.send(message);
		} catch (RemoteException e) {
			CTLog.getInstance().log("shell", 40000, "Failed to reply to OutboxNotification request: " + e.getMessage());
		}
	}

	/**
	 * Unlike the outbox and store replies, the parcel is always put and there is no presence flag.
	 */
	public void sendReply(Messenger replyTo, String callbackid, PushMessage parcel) {
		Message message = Message.obtain(null, MSG_RECEIVE_NOTIFICATION);
		Bundle b = new Bundle();
		b.putParcelable("message_parcel", parcel);
		b.putString("callbackid", callbackid);
		message.setData(b);
		
		try {
			replyTo.send(message);
		} catch (RemoteException e) {
			CTLog.getInstance().log("shell", 40000, "Failed to reply to MessageNotification request: " + e.getMessage());
		}
	}

	/**
	 * Same layout as sendOutboxReply, but under MSG_RECEIVE_STORE_CHANGE.
	 */
	public void sendStoreReply(Messenger replyTo, String callbackid, PushMessage parcel, String changeType) {
		Message message = Message.obtain(null, MSG_RECEIVE_STORE_CHANGE);
		Bundle b = new Bundle();
		b.putBoolean("contains_message_parcel", parcel!=null);
		if (parcel != null) {
			b.putParcelable("message_parcel", parcel);
		}
		b.putString("callbackid", callbackid);
		b.putString("message_change_type", changeType);
		message.setData(b);
		
		try {
			replyTo.send(message);
		} catch (RemoteException e) {
			CTLog.getInstance().log("shell", 40000, "Failed to reply to MessageStoreNotification request: " + e.getMessage());
		}
	}

	/**
	 * Reads "force" from the request (false if absent), starts the app cache and replies whether
	 * it started; AppCacheFailure becomes appcache_started=false rather than MSG_ERROR, and other
	 * exceptions are not caught here.
	 */
	public void appCacheStart(Message replyMessage) {
		Bundle b = replyMessage.getData();
		boolean force = b.getBoolean("force");
		
		boolean success = true;
		
		try {
			appCache.start(force);
		} catch (AppCacheFailure e) {
			success = false;
			e.printStackTrace();
		}
		
		Message message = Message.obtain(null, MSG_APP_CACHE_START);
		try {
			Bundle replyData = new Bundle();
			replyData.putBoolean("appcache_started", success);
			message.setData(replyData);
		
			replyMessage.replyTo.send(message);
		} catch (RemoteException e) {
			CTLog.getInstance().log("shell", 40000, "Failed to reply to cache start request: " + e.getMessage());
		}
		
	}

	/**
	 * Remembers the requester's replyTo as the single target for later sendAppCacheStatusChange
	 * calls; a later request replaces the earlier one, and no reply is sent.
	 */
	public void appCacheStateChangeRequest(Message replyMessage) {
		appCacheMessenger = replyMessage.replyTo;
	}

	/**
	 * Swaps the app cache and replies with an empty MSG_APP_CACHE_SWAP; exceptions from swap are
	 * not caught here.
	 */
	public void appCacheSwap(Message replyMessage) {
		appCache.swap();
		
		Message message = Message.obtain(null, MSG_APP_CACHE_SWAP);
		try {
			replyMessage.replyTo.send(message);
		} catch (RemoteException e) {
			CTLog.getInstance().log("shell", 40000, "Failed to reply to cache swap request: " + e.getMessage());
		}
	}

	/**
	 * Cancels a message-store subscription and echoes both the cancelled id and this request's
	 * callbackid.
	 */
	public void cancelMessageStoreNotification(Message replyMessage, String callback_to_cancel, String callbackid) {
		try {
			PushEngine.get().cancelMessageStoreNotification(callback_to_cancel);
		} catch (Exception e) {
			transmitError(replyMessage, callbackid, e);
			return;
		}
		
		Message message = Message.obtain(null, MSG_CANCEL_MESSAGE_STORE_NOTIFICATIONS);
		Bundle b = new Bundle();
		b.putString("callbackid", callbackid);
		b.putString("callback_to_cancel", callback_to_cancel);
		message.setData(b);
		
		try {
			replyMessage.replyTo.send(message);
		} catch (RemoteException e) {
			CTLog.getInstance().log("shell", 40000, "Failed to reply to cancelMessageStoreNotification request: " + e.getMessage());
		}
	}

	/**
	 * Cancels an outbox subscription and replies under MSG_CANCEL_RECEIVE_OUTBOX_CHANGE with both
	 * ids.
	 */
	public void cancelOutboxNotification(Message replyMessage, String callback_to_cancel, String callbackid) {
		try {
			PushEngine.get().cancelOutboxNotification(callback_to_cancel);
		} catch (Exception e) {
			transmitError(replyMessage, callbackid, e);
			return;
		}
		
		Message message = Message.obtain(null, MSG_CANCEL_RECEIVE_OUTBOX_CHANGE);
		Bundle b = new Bundle();
		b.putString("callbackid", callbackid);
		b.putString("callback_to_cancel", callback_to_cancel);
		message.setData(b);
		
		try {
			replyMessage.replyTo.send(message);
		} catch (RemoteException e) {
			CTLog.getInstance().log("shell", 40000, "Failed to reply to cancelOutboxNotification request: " + e.getMessage());
		}
	}

	/**
	 * Rebuilds the foreground notification for a new push state: unconfigured and any unlisted
	 * state such as disconnecting get the disconnected icon, connecting, reconnecting and active
	 * get the connecting icon, idle and connected get the connected icon. For example
	 * State.reconnecting shows the connecting icon with the reconnecting text from
	 * getStringForState.
	 */
	public void changeNotificationState(State newState) {
		Intent intent = new Intent();
		ComponentName c = new ComponentName("com.syvonix", "com.syvonix" + ".dwblive");
		intent.setComponent(c);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
		int icon;
		int bigIcon;
		if (newState == State.unconfigured) {
			icon = R.drawable.disconnected;
			bigIcon = R.drawable.disconnected;
		}
		else {
			if (newState == State.connecting || newState == State.reconnecting || newState == State.active) {
				icon = R.drawable.connecting;
				bigIcon = R.drawable.connecting;
			}
			else {
				if (newState == State.idle || newState == State.connected) {
					icon = R.drawable.connected;
					bigIcon = R.drawable.connected;
				}
				else {
					icon = R.drawable.disconnected;
					bigIcon = R.drawable.disconnected;
				}
			}
		}
		// The same drawable is decoded into a Bitmap for the large icon.
		Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), bigIcon);
		Notification notification = new NotificationCompat.Builder(this)
		.setContentTitle(getString(R.string.activeServiceNotification_alert))
		.setContentText(getStringForState(newState))
		.setSmallIcon(icon)
		.setLargeIcon(largeIcon)
		.setContentIntent(pendingIntent)
		.getNotification();
		notification.flags |= Notification.FLAG_NO_CLEAR;
		// Reusing the id from onCreate updates the existing foreground notification.
		startForeground(0x1c740031, notification);
	}

	/**
	 * Dispatches commands sent by clients (by message.what) to the service.
	 */
	static class IncomingHandler extends Handler {
		
		/**
		 * Holds the service weakly so the handler does not by itself keep it reachable; each case
		 * casts get() back to NotificationsService.
		 */
		private final WeakReference mService;

		public IncomingHandler(NotificationsService service) {
			mService = new WeakReference(service);
		}
		
		@Override
		public synchronized void handleMessage(Message msg) {
			// Each case reads only the Bundle keys its command needs and passes the original
			// Message on, so the service method can reply through msg.replyTo.
			String channel;
			String subchannel;
			String callbackid;
			PushMessage parcel;
			String id;
			String listening_user_id;
			String callback_to_cancel;
			String config_string;
			boolean ui_is_active;
			// Command codes come from ServiceCalls; codes not listed fall through to Handler's
			// default handling.
			switch (msg.what) {
			case MSG_REGISTER_CLIENT:
				((NotificationsService)mService.get()).addClient(msg.replyTo);
				break;
				
			case MSG_UNREGISTER_CLIENT:
				((NotificationsService)mService.get()).removeClient(msg.replyTo);
				break;
				
			case MSG_ADD_CHANNEL:
				channel = msg.getData().getString("channel");
				callbackid = msg.getData().getString("callbackid");
				((NotificationsService)mService.get()).addChannel(msg, callbackid, channel);
				break;
				
			case MSG_REMOVE_CHANNEL:
				channel = msg.getData().getString("channel");
				callbackid = msg.getData().getString("callbackid");
				((NotificationsService)mService.get()).removeChannel(msg, callbackid, channel);
				break;
				
			case MSG_RECEIVE_NOTIFICATION:
				channel = msg.getData().getString("channel");
				subchannel = msg.getData().getString("subchannel");
				callbackid = msg.getData().getString("callbackid");
				((NotificationsService)mService.get()).receiveMessageNotification(msg, callbackid, channel, subchannel);
				break;
				
			case MSG_LIST_CHANNELS:
				callbackid = msg.getData().getString("callbackid");
				((NotificationsService)mService.get()).listChannels(msg, callbackid);
				break;
				
			case MSG_SEND_MESSAGE:
				parcel = msg.getData().getParcelable("message_parcel");
				callbackid = msg.getData().getString("callbackid");
				((NotificationsService)mService.get()).sendMessage(msg, parcel, callbackid);
				break;
				
			case MSG_DELETE_MESSAGE:
				id = msg.getData().getString("id");
				callbackid = msg.getData().getString("callbackid");
				((NotificationsService)mService.get()).deleteMessage(msg, id, callbackid);
				break;
				
			case MSG_CANCEL_RECEIVE_NOTIFICATION:
				callbackid = msg.getData().getString("callbackid");
				callback_to_cancel = msg.getData().getString("callback_to_cancel");
				((NotificationsService)mService.get()).cancelReceiveMessageNotification(msg, callback_to_cancel, callbackid);
				break;
				
			case MSG_CANCEL_ALL_RECEIVE_NOTIFICATIONS:
				callbackid = msg.getData().getString("callbackid");
				((NotificationsService)mService.get()).cancelAllReceiveMessageNotification(msg, callbackid);
				break;
				
			case MSG_GET_MESSAGES:
				channel = msg.getData().getString("channel");
				subchannel = msg.getData().getString("subchannel");
				callbackid = msg.getData().getString("callbackid");
				((NotificationsService)mService.get()).getMessages(msg, channel, subchannel, callbackid);
				break;
				
			case MSG_ACK_MSG_RECEIPT:
				callbackid = msg.getData().getString("callbackid");
				id = msg.getData().getString("id");
				((NotificationsService)mService.get()).ackMessageReceipt(msg, callbackid, id);
				break;
				
			case MSG_RECEIVE_STORE_CHANGE:
				callbackid = msg.getData().getString("callbackid");
				((NotificationsService)mService.get()).receiveStoreChangeNotification(msg, callbackid);
				break;
				
			case MSG_GET_UNREAD_MESSAGES:
				channel = msg.getData().getString("channel");
				subchannel = msg.getData().getString("subchannel");
				listening_user_id = msg.getData().getString("receiver_id");
				callbackid = msg.getData().getString("callbackid");
				((NotificationsService)mService.get()).getUnreadMessages(msg, channel, subchannel, listening_user_id, callbackid);
				break;
				
			case MSG_CANCEL_MESSAGE_STORE_NOTIFICATIONS:
				callbackid = msg.getData().getString("callbackid");
				callback_to_cancel = msg.getData().getString("callback_to_cancel");
				((NotificationsService)mService.get()).cancelMessageStoreNotification(msg, callback_to_cancel, callbackid);
				break;
				
			case MSG_CONFIGURE:
				config_string = msg.getData().getString("config_string");
				callbackid = msg.getData().getString("callbackid");
				((NotificationsService)mService.get()).reconfigure(msg, callbackid, config_string);
				break;
				
			case MSG_RECEIVE_OUTBOX_CHANGE:
				callbackid = msg.getData().getString("callbackid");
				((NotificationsService)mService.get()).receiveOutboxChanges(msg, callbackid);
				break;
				
			case MSG_CANCEL_RECEIVE_OUTBOX_CHANGE:
				callbackid = msg.getData().getString("callbackid");
				callback_to_cancel = msg.getData().getString("callback_to_cancel");
				((NotificationsService)mService.get()).cancelOutboxNotification(msg, callback_to_cancel, callbackid);
				break;
				
			case MSG_APP_CACHE_STATE_CHANGE:
				((NotificationsService)mService.get()).appCacheStateChangeRequest(msg);
				break;
				
			case MSG_APP_CACHE_SWAP:
				((NotificationsService)mService.get()).appCacheSwap(msg);
				break;
				
			case MSG_APP_CACHE_START:
				((NotificationsService)mService.get()).appCacheStart(msg);
				break;
				
			// UI availability goes straight to PushEngine without touching the service and gets no
			// reply.
			case MSG_UI_AVAILABLITY:
				ui_is_active = msg.getData().getBoolean("ui_available");
				PushEngine.get().setUiAvailability(ui_is_active);
				break;
				
			default:
				super.handleMessage(msg);
				break;
			}
		}
	}
}
