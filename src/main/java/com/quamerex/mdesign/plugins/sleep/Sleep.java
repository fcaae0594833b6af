/*
 * Cordova plugin that accepts every action, prints its name to standard output and replies success
 * at once, ignoring the arguments.
 */
package com.quamerex.mdesign.plugins.sleep;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;

public class Sleep extends CordovaPlugin {
	
	public String callback;

    @Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
		
    	System.out.println("Sleep: " + action);
    	callbackContext.success();
    	return true;
    }
}
