/*
 * Sends kiosk control requests as implicit intents with custom actions. "startApp" passes a list
 * of access regexes plus a package, activity and URI to start, and "changeRoot" passes a new root
 * package and activity. Success is reported as soon as startActivity returns, and failures are
 * logged at level 40000.
 */
package com.quamerex.mdesign.plugins.kiosk;

import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.syvonix.utils.CTLog;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class Kiosk extends CordovaPlugin {
		
	/**
	 * Copies each element as a string, in order; an empty array yields an empty String[].
	 */
	private String[] JSONArrayToArray(JSONArray jArray) throws JSONException {
		String[] res = new String[jArray.length()];
		for(int i = 0; i < jArray.length(); i++) {
			res[i] = jArray.getString(i);
		}
		return res;		
}

	public boolean execute(String action, JSONArray args, CallbackContext callback)  {


        if (action.equals("startApp")) {

            try {
                // Index 0 must be an array or a JSONException is raised; the other arguments
                // default to empty strings when missing.
                final JSONArray regexesToGiveAccessTo = args.getJSONArray(0);
                final String startPackage = args.optString(1);
                final String startActivity = args.optString(2);
                final String startUri = args.optString(3);

                final Intent intent = new Intent("com.quamerex.kiosk.START_APP");
                intent.putExtra("regexesToEnable", JSONArrayToArray(regexesToGiveAccessTo));
                intent.putExtra("package", startPackage);
                intent.putExtra("activity", startActivity);
                intent.putExtra("uri", startUri);
                cordova.getActivity().startActivity(intent);
                callback.success();
                return true;
            } catch( ActivityNotFoundException e) {
                CTLog.getInstance().log("shell",40000,e.getMessage());
            } catch (JSONException e) {
                CTLog.getInstance().log("shell",40000,e.getMessage());
            }
			// Both caught failures fall through to this single error callback.
			callback.error("Failed to Start app");
			return true;
        }

        if (action.equals("changeRoot")) {
					try {
						final String rootPackage = args.getString(0);
						final String rootActivity = args.getString(1);
						final Intent intent = new Intent("com.quamerex.kiosk.CHANGE_ROOT");
						intent.putExtra("rootPackage",rootPackage);
						intent.putExtra("rootActivity",rootActivity);
						cordova.getActivity().startActivity(intent);
						callback.success();
						return true;
					} catch (JSONException e) {
						// A missing argument is logged, and control falls through to return false
						// without a callback.
						CTLog.getInstance().log("shell",40000,e.getMessage());
					}
				}

		return false;
	}

	
}
