/*
 * Routes four Zumo login broadcast actions to the matching ZumoPushSystem method. The finished
 * action also passes on the intent's id and token extras, and any other action is ignored.
 */
package com.syvonix.service.push.zumo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ZumoPushSystemLoginReceiver extends BroadcastReceiver {
	private ZumoPushSystem system;

	public ZumoPushSystemLoginReceiver(ZumoPushSystem system) {
		this.system = system;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("com.syvonix.dwblive.ZUMO_LOGOUT")) {
			system.logout();
		} else if (intent.getAction().equals(
				"com.syvonix.dwblive.FAILED_ZUMO_LOGIN")) {
			system.failedLogin();
		} else if (intent.getAction().equals(
				"com.syvonix.dwblive.CANCELLED_ZUMO_LOGIN")) {
			system.cancelledLogin();
		} else if (intent.getAction().equals(
				"com.syvonix.dwblive.FINISHED_ZUMO_LOGIN")) {
			// getStringExtra returns null for an absent extra, and these values are passed on
			// without a check.
			String id = intent.getStringExtra("id");
			String token = intent.getStringExtra("token");
			system.completeLogin(id, token);

		}
	}
}
