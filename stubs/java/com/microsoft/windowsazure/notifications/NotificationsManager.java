package com.microsoft.windowsazure.notifications;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Azure notifications library's registration: keeps the app's handler class, to
 * which NotificationsBroadcastReceiver (the push channel here) hands each incoming message.
 */
public class NotificationsManager {
	private static final String PREFS = "com.microsoft.windowsazure.notifications";
	private static final String HANDLER = "handlerClass";

	public static void handleNotifications(Context context, String senderId, Class<? extends NotificationsHandler> handler) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(HANDLER, handler.getName()).commit();
	}

	/** A new instance of the kept handler class, or null when none is kept. */
	static NotificationsHandler newHandler(Context context) {
		String name = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(HANDLER, null);
		try {
			return name == null ? null : (NotificationsHandler) Class.forName(name).getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			Log.e("NotificationsManager", "Cannot create handler " + name, e);
			return null;
		}
	}
}
