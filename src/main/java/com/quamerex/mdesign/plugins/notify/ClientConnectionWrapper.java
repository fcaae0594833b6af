/*
 * Holds one process-wide NotificationsClient behind an eagerly created singleton. setContext must
 * be called first: it builds a new client observing this wrapper and connects it, logging and
 * otherwise ignoring a connection failure. getClient throws until a context has been set. stop
 * disconnects the client and clears it, so getClient returns null afterwards until setContext runs
 * again.
 */
package com.quamerex.mdesign.plugins.notify;

import android.content.Context;

import com.syvonix.service.DefaultNotificationsObserver;
import com.syvonix.service.NotificationsClient;
import com.syvonix.service.exceptions.MDesignServiceException;
import com.syvonix.utils.CTLog;

public class ClientConnectionWrapper extends DefaultNotificationsObserver {
	
	private static ClientConnectionWrapper INSTANCE = new ClientConnectionWrapper();
	private Context context;
	private NotificationsClient client = null;
	private boolean used = false;
		
	private ClientConnectionWrapper() { }
	
	public static ClientConnectionWrapper get() {
		return INSTANCE;
	}
	
	public void connectedToService() {
		CTLog.getInstance().log("shell", 30000, "connectedToService() in ClientConnectionWrapper");
	}
	
	
	public NotificationsClient getClient() {
		if (context == null ) {
			throw new RuntimeException("Context has not been set in ClientConnectionFactory");
		}
		used = true;
		return client;
	}
		
	public void setContext(Context c) {
		context = c;
		client = new NotificationsClient(c, this);
		try {
			client.connect();
		} catch (MDesignServiceException e) {
			CTLog.getInstance().log("shell", 40000, "Failed to connect to service: " + e.getMessage());
		}
	}
	
	public void stop() {		
		client.disconnect();
		client = null;
	}
	
	
}
