/*
 * Singleton that keeps the channel list and outbox in NotificationsDB in step with whichever push
 * system PushSystem.get returns. Outgoing messages enter the outbox through sendPushMessage and
 * are drained by doSendMessages on one sender thread, which also runs on start and when the
 * network comes back. Incoming messages arrive through messageReceived, are dropped if the store
 * already has them, then fan out to the three listener maps keyed by callback id, with each reply
 * going through the last NotificationsService recorded. The push systems read the context through
 * getContext, so setContext is needed before start.
 */
package com.syvonix.service.push;

import android.content.Context;
import android.os.Message;
import android.os.Messenger;

import com.syvonix.service.NotificationsService;
import com.syvonix.service.db.NotificationsDB;
import com.syvonix.service.db.NotificationsDBException;
import com.syvonix.service.db.PushMessage;
import com.syvonix.service.popup.PopupManager;
import com.syvonix.utils.CTLog;
import com.syvonix.utils.Prefs;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The hub between NotificationsService and the current push system: stores received messages and
 * hands them to registered clients, and sends the outbox through the push system. Service calls
 * come on the main thread, push systems call back on their own threads.
 */
public class PushEngine implements PushSystemObserver {
	/**
	 * Created eagerly; every caller shares this one engine through get().
	 */
	private static final PushEngine INSTANCE = new PushEngine();

	/**
	 * The three volatile fields are written from the main thread and read on the sender thread and
	 * on push-system threads.
	 */
	private volatile Context context;
	private volatile NotificationsService service;
	private volatile boolean uiAvailable = false;
	/** Sends run one at a time on this thread. */
	private final ExecutorService sender = Executors.newSingleThreadExecutor();
	/** Receive registrations by callback id. */
	private final Map<String, Registration> receivers = new ConcurrentHashMap<String, Registration>();
	/**
	 * Told "add" and "delete" for inbox changes; a second registration under the same callback id
	 * replaces the first.
	 */
	private final Map<String, Messenger> storeListeners = new ConcurrentHashMap<String, Messenger>();
	/**
	 * Told "add" when a message is queued, then "sent" or "failed" when it leaves the outbox.
	 */
	private final Map<String, Messenger> outboxListeners = new ConcurrentHashMap<String, Messenger>();

	/**
	 * Holds one receiver's reply Messenger together with its channel and subchannel filter.
	 */
	private static class Registration {
		final Messenger messenger;
		final String channel;
		final String subchannel;

		Registration(Messenger messenger, String channel, String subchannel) {
			this.messenger = messenger;
			this.channel = channel;
			this.subchannel = subchannel;
		}

		/** "" or null matches any channel / subchannel. */
		boolean matches(PushMessage pm) {
			// Example: a registration for ("news", "") matches news/sports and news with a null
			// subchannel; ("news", "sports") does not match news/weather.
			return (channel == null || channel.isEmpty() || channel.equals(pm.getChannel()))
					&& (subchannel == null || subchannel.isEmpty() || subchannel.equals(pm.getSubchannel()));
		}
	}

	public static PushEngine get() {
		return INSTANCE;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}

	public void setService(NotificationsService service) {
		this.service = service;
	}

	public void setUiAvailability(boolean available) {
		uiAvailable = available;
	}

	/** Set by PushSystem.reconfigure("none"): channels and outbox stay in the store only. */
	private static boolean notificationsOff() {
		return Prefs.get().getBoolean("noNotifications", false);
	}

	/**
	 * While noNotifications is set, no observer is attached, nothing is subscribed and the outbox
	 * is left untouched.
	 */
	public void start() {
		if (notificationsOff()) {
			CTLog.getInstance().log("shell", 20000, "Notifications are turned off - push engine not started");
			return;
		}
		PushSystemInterface system = PushSystem.get();
		// The observer is attached before start so the state the system reports from start
		// (NullPushSystem reports unconfigured) reaches the service.
		system.setObserver(this);
		system.start();
		// Every stored channel is subscribed again, since the push system keeps no channel list of
		// its own across starts.
		for (String channel : NotificationsDB.get().getChannels()) {
			system.subscribeChannel(channel);
		}
		// Flushes anything queued while the engine was stopped.
		doSendMessages();
	}

	public void stop(boolean unconfigure) {
		PushSystem.get().stop();
		if (unconfigure) {
			// Dropping both preferences means the next start has no stored configuration;
			// unconfigured is then reported after whatever state the system's own stop reported.
			Prefs.get().edit().remove("notificationConfigString").remove("pushSystem").commit();
			connectionStateChange(PushSystem.State.unconfigured);
		}
	}

	public void addChannel(String channel) throws NotificationsDBException {
		// The store is written first; if it throws, the push system is never asked to subscribe.
		NotificationsDB.get().addChannel(channel);
		if (!notificationsOff()) {
			PushSystem.get().subscribeChannel(channel);
		}
	}

	public void removeChannel(String channel) throws NotificationsDBException {
		NotificationsDB.get().removeChannel(channel);
		PushSystem.get().unsubscribeChannel(channel);
	}

	public void setNetworkConnected(boolean connected) {
		PushSystem.get().setNetworkConnected(connected);
		if (connected) {
			// Reconnecting starts a send pass so messages that failed while offline go out.
			doSendMessages();
		}
	}

	/**
	 * Puts the message in the outbox and starts a send pass.
	 */
	public void sendPushMessage(PushMessage pm) throws NotificationsDBException {
		// Stored before any send so a failed push stays queued for retry; listeners hear "add"
		// before any "sent" or "failed".
		NotificationsDB.get().addOutboxMessage(pm);
		tellOutbox(pm, "add");
		doSendMessages();
	}

	/**
	 * Sends every outbox message in the background: sent ones and ones that must not be retried
	 * leave the outbox, ones that failed stay for a later pass. Nothing is sent while
	 * notifications are off.
	 */
	public void doSendMessages() {
		if (notificationsOff()) {
			return;
		}
		// A single-thread executor serialises passes, and each pass rereads the outbox, so a
		// message deleted by an earlier pass is not sent again.
		sender.execute(new Runnable() {
			public void run() {
				List<PushMessage> outbox;
				try {
					outbox = NotificationsDB.get().getOutboxMessages();
				} catch (NotificationsDBException e) {
					CTLog.getInstance().log("shell", 40000, "Failed to read the outbox: " + e.getMessage());
					return;
				}
				for (PushMessage pm : outbox) {
					try {
						// Blocking on the future keeps this thread to one message at a time.
						PushSystemInterface.SendResult result = PushSystem.get(pm, PushEngine.this).sendMessage(pm).get();
						// Anything but Failed is deleted: Success is reported as "sent", any other
						// result such as FailedDoNotRetry as "failed"; Failed leaves the message
						// for the next pass.
						if (result != PushSystemInterface.SendResult.Failed) {
							NotificationsDB.get().deleteOutboxMessage(pm.getId());
							tellOutbox(pm, result == PushSystemInterface.SendResult.Success ? "sent" : "failed");
						}
					} catch (Exception e) {
						// An exception keeps the message in the outbox and the loop goes on with
						// the next one.
						CTLog.getInstance().log("shell", 40000, "Failed to send message " + pm.getId() + ": " + e.getMessage());
					}
				}
			}
		});
	}

	public void deleteMessage(String id) throws NotificationsDBException {
		// Read before the delete so store listeners receive the message itself; an id not in the
		// inbox deletes nothing visible and sends no notice.
		PushMessage pm = NotificationsDB.get().getInboxMessage(id);
		NotificationsDB.get().deleteInboxMessage(id);
		if (pm != null) {
			tellStore(pm, "delete");
		}
	}

	public void ackMessageReceipt(String callbackid, String id) throws NotificationsDBException {
		NotificationsDB.get().ack(callbackid, id);
	}

	public void doExpiryHousekeeping() {
		try {
			NotificationsDB.get().deleteExpiredMessages();
		} catch (NotificationsDBException e) {
			CTLog.getInstance().log("shell", 40000, "Failed to delete expired messages: " + e.getMessage());
		}
	}

	public void receiveMessageNotification(Message replyMessage, String callbackid, String channel, String subchannel, NotificationsService service) {
		this.service = service;
		// Replies go to the client's replyTo Messenger; the service is remembered because every
		// later reply is sent through it.
		receivers.put(callbackid, new Registration(replyMessage.replyTo, channel, subchannel));
	}

	public void receiveStoreChangeNotification(Message replyMessage, String callbackid, NotificationsService service) {
		this.service = service;
		storeListeners.put(callbackid, replyMessage.replyTo);
	}

	public void receiveOutboxNotification(Message replyMessage, String callbackid, NotificationsService service) {
		this.service = service;
		outboxListeners.put(callbackid, replyMessage.replyTo);
	}

	public void cancelReceiveMessageNotification(String callbackToCancel) {
		receivers.remove(callbackToCancel);
	}

	public void cancelMessageStoreNotification(String callbackToCancel) {
		storeListeners.remove(callbackToCancel);
	}

	public void cancelOutboxNotification(String callbackToCancel) {
		outboxListeners.remove(callbackToCancel);
	}

	public void cancelAllReceiveMessageNotifications() {
		receivers.clear();
	}

	private void tellStore(PushMessage pm, String changeType) {
		// Copied into a local so the null check and the use see the same service.
		NotificationsService s = service;
		if (s != null) {
			for (Map.Entry<String, Messenger> e : storeListeners.entrySet()) {
				s.sendStoreReply(e.getValue(), e.getKey(), pm, changeType);
			}
		}
	}

	private void tellOutbox(PushMessage pm, String changeType) {
		NotificationsService s = service;
		if (s != null) {
			for (Map.Entry<String, Messenger> e : outboxListeners.entrySet()) {
				s.sendOutboxReply(e.getValue(), e.getKey(), pm, changeType);
			}
		}
	}

	/**
	 * Stores a new message (one the store has had before is ignored), lets system messages handle
	 * themselves and hands the rest to matching receivers, with a status-bar notification while
	 * the UI is away.
	 */
	@Override
	public void messageReceived(PushMessage pm) {
		try {
			// A false return means the store already holds this message, so redelivered copies
			// stop here before any listener hears of them.
			if (!NotificationsDB.get().addInboxMessage(pm)) {
				return;
			}
		} catch (NotificationsDBException e) {
			CTLog.getInstance().log("shell", 40000, "Failed to store received message " + pm.getId() + ": " + e.getMessage());
			return;
		}
		// Store listeners are told even about system messages that are then handled internally.
		tellStore(pm, "add");

		// Only a message on the user's own channel with subchannel "system" is offered to
		// PushMessageHandler; if handle() returns false it still goes on to normal delivery.
		if (pm.getChannel().equals(Prefs.getUsername()) && "system".equals(pm.getSubchannel())
				&& new PushMessageHandler(pm).handle()) {
			return;
		}

		NotificationsService s = service;
		if (s != null) {
			for (Map.Entry<String, Registration> e : receivers.entrySet()) {
				if (e.getValue().matches(pm)) {
					s.sendReply(e.getValue().messenger, e.getKey(), pm);
				}
			}
		}
		// The status-bar popup appears only while the UI is away and the message carries non-empty
		// notification text.
		if (!uiAvailable && pm.getNotification() != null && !pm.getNotification().isEmpty()) {
			PopupManager.get().addNotification(pm.getId(), pm.getNotification());
		}
	}

	@Override
	public void connectionStateChange(PushSystem.State newState) {
		NotificationsService s = service;
		if (s != null) {
			s.changeNotificationState(newState);
		}
	}
}
