/*
 * Shows each received message as a status-bar notification, with a fixed title from resources and
 * the given text. It uses PushEngine's context, so that context must be set first.
 */
package com.syvonix.service.popup;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

import com.syvonix.R;
import com.syvonix.service.push.PushEngine;

/**
 * Posts status-bar notifications for received messages.
 */
public class PopupManager {
	private static final PopupManager INSTANCE = new PopupManager();

	public static PopupManager get() {
		return INSTANCE;
	}

	/**
	 * A later notification with the same id replaces the earlier one.
	 */
	public void addNotification(String id, String text) {
		Context context = PushEngine.get().getContext();
		Notification notification = new NotificationCompat.Builder(context)
				.setContentTitle(context.getString(R.string.activeServiceNotification_alert))
				.setContentText(text)
				.setSmallIcon(R.drawable.connected)
				.getNotification();
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The id's hashCode becomes the notification id, so two different ids with the same hash
		// also replace each other.
		manager.notify(id.hashCode(), notification);
	}
}
