/*
 * Turns the message text of each incoming Azure notification into a popup notification.
 */
package com.syvonix.service.push.zumo;

import android.content.Context;
import android.os.Bundle;

import com.syvonix.service.popup.PopupManager;
import com.microsoft.windowsazure.notifications.NotificationsHandler;

import java.util.UUID;

/**
 * Handles incoming Azure notifications by adding a popup notification.
 */
public class AzureNotificationHandler extends NotificationsHandler {
	private Context ctx;

	@Override
	public void onReceive(Context context, Bundle bundle) {
		ctx = context;
		String msg = bundle.getString("message");

		// A random UUID gives each popup its own id, so repeated messages are added separately.
		String id = UUID.randomUUID().toString();
		PopupManager.get().addNotification(id, msg);
	}
}
