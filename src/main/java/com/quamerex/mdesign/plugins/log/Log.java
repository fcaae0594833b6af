/*
 * Forwards log requests from the web layer to the shared CTLog instance. "enable" and "disable"
 * switch logging on or off, and any other action name is read as a log entry with a category, an
 * integer priority and a message. Errors are printed and swallowed, so the callback always gets
 * success.
 */
package com.quamerex.mdesign.plugins.log;

import com.syvonix.utils.CTLog;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class Log extends CordovaPlugin {

	public String callback;

	public Log(){

	}
	
	public boolean execute(String action, JSONArray args, CallbackContext callback)
    {
        try {
        	if (action.equals("enable")) {
        		CTLog.getInstance().enableLogging(true);
        	}
        	else if (action.equals("disable")) {
        		CTLog.getInstance().enableLogging(false);
        	}
        	else {
	        	String category = args.getString(0);
	            int levelpriority = args.getInt(1);
	    		String message = args.getString(2);
	    		
	    		CTLog.getInstance().log(category, levelpriority, message);	        	
        	}
        	        	
        	}
        	        	        
        catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
        
    	callback.success();
	    return true;
                    
    }
}
