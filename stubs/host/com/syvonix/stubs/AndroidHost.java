package com.syvonix.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.syvonix.service.NotificationsService;

import java.util.Collections;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;

/**
 * Stand-in for the part of the Android system that the app leaves to the device: it creates the
 * notifications service, answers bindService with its binder and lists it among the running
 * services, as a device does. Used by the tests and the start command under Robolectric.
 */
public class AndroidHost {

	public static NotificationsService startService(Application app) {
		NotificationsService service = Robolectric.setupService(NotificationsService.class);
		ComponentName name = new ComponentName(app, NotificationsService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(new Intent()));
		ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		info.service = name;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
		return service;
	}

	/**
	 * Runs the main looper until the condition holds; false after the timeout.
	 */
	public static boolean runUntil(Callable<Boolean> condition, long timeoutMillis) throws Exception {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		return true;
	}
}
