/*
 * Any broadcast routed here, whatever its action, starts NotificationsService with an explicit
 * intent after writing a log line.
 */
package com.syvonix.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.syvonix.utils.CTLog;

// Starts the notifications service when a broadcast is received
public class StartupIntentReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		CTLog.getInstance().log("shell", 20000, "Boot receiver initialised");
		Intent service = new Intent(context, NotificationsService.class);
		context.startService(service);
	}
	
}
