package com.syvonix.service.push;

import com.syvonix.service.db.NotificationsDB;
import com.syvonix.service.db.PushMessage;
import com.syvonix.service.exceptions.MDesignServiceException;
import com.syvonix.service.push.asb.AzurePushSystem;
import com.syvonix.service.push.datarequest.DataRequest;
import com.syvonix.service.push.pubnub.PubNubPushSystem;
import com.syvonix.service.push.zumo.ZumoPushSystem;
import com.syvonix.utils.CTLog;
import com.syvonix.utils.Prefs;

import java.util.HashMap;

public abstract class PushSystem implements PushSystemInterface {

	public enum State {
		idle, 
		connecting, 
		connected, 
		disconnecting, 
		reconnecting, 
		unconfigured, 
		active;
	}

	public PushSystemObserver observer;

	private static Class[] systems = { AzurePushSystem.class, PubNubPushSystem.class, DataRequest.class, ZumoPushSystem.class };
	private static PushSystemInterface currentSystem = null;
	private static HashMap systemsByName = new HashMap();
	public static PushSystemInterface get() {
		if (PushSystem.currentSystem != null) {
			return PushSystem.currentSystem; 
		} else {
			PushSystem.currentSystem = PushSystem.getPushSystemByName(Prefs.get().getString("pushSystem", "null"));
			return PushSystem.currentSystem; 
		}
	}

	public static PushSystemInterface get(PushMessage pm,
			PushSystemObserver observer) {
		PushSystemInterface s = null;
		if (pm.getProvider() != null && !pm.getProvider().isEmpty()) {
			s = PushSystem.getPushSystemByName(pm.getProvider());
			s.setObserver(observer);
		} else {
			s = get();
		}
		return s;
	}

	private static PushSystemInterface getPushSystemByName(String name) {
		if (PushSystem.systemsByName.containsKey(name)) {
			return (PushSystemInterface) PushSystem.systemsByName.get(name);
		}
		for (Class c : systems) {
			PushSystemInterface system = null;
			try {
				system = (PushSystemInterface) c.newInstance();
				if (name.equals(system.getName())) {
					PushSystem.systemsByName.put(system.getName(), system);
					return system;
				}
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		return new NullPushSystem();
	}

	public static void reconfigure(String notificationConfigStringParam)
			throws MDesignServiceException {
		if (notificationConfigStringParam
				.equals(Prefs.get()
						.getString("notificationConfigString", ""))) {
			CTLog.getInstance().log("shell", 0,
					"Config string is the same as stored one - ignoring");
			return;
		}

		// If no notification service, stop push engine and return
		if (notificationConfigStringParam.equals("none")) {
			PushEngine.get().stop(true);
			Prefs.get().edit().putBoolean("noNotifications", true).commit();
			return;
		}

		// If some notification service is given, start push engine
		Prefs.get().edit().putBoolean("noNotifications", false).commit();

		Prefs.get().edit()
				.putString("notificationConfigString", notificationConfigStringParam)
				.commit();
		PushEngine.get().stop(false);

		// Clear the DB
		NotificationsDB.get().clear();

		// Then configure push engine and start it
		String parts[] = notificationConfigStringParam.split(",");
		if (parts.length < 1) {
			CTLog.getInstance().log(
					"shell",
					40000,
					"Config String " + notificationConfigStringParam
							+ " invalid: not enough commas");
			throw new MDesignServiceException("Not enough commas in config string");
		}
		String systemName = parts[0];
		PushSystem.currentSystem = PushSystem.getPushSystemByName(systemName);

		if (PushSystem.currentSystem != null) {
			Prefs.get().edit().putString("pushSystem", systemName).commit();
		}
		PushSystem.currentSystem.configure(notificationConfigStringParam);
		PushEngine.get().start();
	}

	/**
	 * Reports a connection state to the observer, if one is set.
	 */
	protected void setState(State state) {
		if (observer != null) {
			observer.connectionStateChange(state);
		}
	}

	@Override
	public void setObserver(PushSystemObserver observer) {
		this.observer = observer;
	}

}
