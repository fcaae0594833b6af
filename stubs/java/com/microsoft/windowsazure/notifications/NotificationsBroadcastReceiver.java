package com.microsoft.windowsazure.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the Azure notifications library's receiver of the push service's messages: hands
 * the message's extras to a new instance of the handler kept by NotificationsManager.
 */
public class NotificationsBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		NotificationsHandler handler = NotificationsManager.newHandler(context);
		if (handler != null) {
			handler.onReceive(context, intent.getExtras());
		}
	}
}
