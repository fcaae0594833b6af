/*
 * Cordova plugin that keeps provisioning and app-cache state in shared preferences and answers
 * three actions: setComplete marks the device provisioned, canSwapCache reports whether a valid
 * pending cache exists, and swapCache switches to that cache through a NotificationsClient. Only
 * swapCache answers asynchronously: execute returns before the observer callbacks run, and those
 * callbacks read the field nc to swap and then disconnect.
 */
package com.quamerex.mdesign.plugins.provisioner;

import com.syvonix.service.DefaultNotificationsObserver;
import com.syvonix.service.NotificationsClient;
import com.syvonix.service.exceptions.MDesignServiceException;
import com.syvonix.utils.CTLog;
import com.syvonix.utils.Prefs;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Provisioner extends CordovaPlugin{

	NotificationsClient nc = null;

	@Override
	public boolean execute(String action, JSONArray args,
			final CallbackContext callbackContext) throws JSONException {
		
		boolean retVal = true;
		
		// Sets isProvisioned to true and clearDown to false, each with its own synchronous commit,
		// before replying success.
		if(action.equals("setComplete")){
			Prefs.get().edit().putBoolean("isProvisioned", true).commit();
			Prefs.get().edit().putBoolean("clearDown", false).commit();
			CTLog.getInstance().log("shell", 20000, "Received provisioned call, setting clearDown to false");
			callbackContext.success();
		} else if(action.equals("swapCache")){
			CTLog.getInstance().log("shell", 20000, "Swap cache call");
			if(Prefs.get().getBoolean("validPendingCache", false)){
				// Order of events: connect, then connectedToService starts the swap, then
				// appCacheStateChanged or errorOccurred finishes the JavaScript call and
				// disconnects if still connected.
				nc = new NotificationsClient(cordova.getActivity(), new DefaultNotificationsObserver(){
					@Override
					public void appCacheStateChanged(int state, String details)
					{
						// Success is sent for every state value; state and details are not
						// inspected.
						callbackContext.success();
						if(nc.isConnected())
							nc.disconnect();
					}

					@Override
					public void connectedToService()
					{
						nc.swapAppCache(); //swap the pending cache when we connect
					}

					@Override
					public void errorOccurred(String tag, String message)
					{
						System.err.println("Error: " + message);
						callbackContext.error(message);
						if(nc.isConnected())
							nc.disconnect();
					}
				});

				try {
					// A failed connect is reported here at once; otherwise the result arrives
					// later through the observer.
					nc.connect();
				} catch(MDesignServiceException e){
					e.printStackTrace();
					callbackContext.error(e.getMessage());
				}
			} else {
				//invalid, nothing to swap
				CTLog.getInstance().log("shell", 40000, "There is no pending cache to swap to");
				callbackContext.error("No pending cache available");
			}
		} else if(action.equals("canSwapCache")){
			// Defaults to false when the preference is absent; the reply looks like {"canSwap":
			// true}.
			boolean canSwap = Prefs.get().getBoolean("validPendingCache", false);
			JSONObject json = new JSONObject();
			json.put("canSwap", canSwap);
			callbackContext.success(json);
		} else {
			// Returning false tells Cordova the action is not recognised.
			retVal = false;
		}
		return retVal;
	}

}
