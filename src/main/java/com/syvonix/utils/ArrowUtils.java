/*
 * Logs in to and out of a mobile services backend and tells the rest of the app the outcome
 * through permission-restricted broadcasts. doArrowLogin posts the credentials asynchronously, and
 * its callback ends in loginSuccess, failLogin or cancelLogin, each sending its own broadcast
 * action. doArrowLogout instead blocks the caller until the logout reply arrives or five minutes
 * pass, and blanks the stored user id and token on success. The nested classes give the JSON field
 * names Gson uses for the request and the reply.
 */
package com.syvonix.utils;

import android.content.Context;
import android.content.Intent;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonSyntaxException;
import com.microsoft.windowsazure.mobileservices.ApiJsonOperationCallback;
import com.microsoft.windowsazure.mobileservices.MobileServiceClient;
import com.microsoft.windowsazure.mobileservices.ServiceFilterResponse;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ArrowUtils {
   
    /**
     * Set only inside the logout callback and returned as doArrowLogout's result; reset to false
     * at the start of each logout.
     */
    static boolean loggedOut;
   
    /**
     * Only receivers holding the RECEIVE_ZUMO_LOGIN permission get this broadcast, as with the
     * other three actions here.
     */
    public static void cancelLogin(Context context) {
	CTLog.getInstance().log("shell", 40000, "Cancelled log in to Arrow/Zumo");
	final Intent i = new Intent();
	    i.setAction("com.syvonix.dwblive.CANCELLED_ZUMO_LOGIN");
	    context.sendBroadcast(i, "com.syvonix.dwblive.permission.RECEIVE_ZUMO_LOGIN");
	}
   
    public static void doArrowLogin(String username, String password, String zumoURL, String zumoKey, final Context context) {
		List<Pair<String, String>> parameters = new ArrayList<Pair<String, String>>();
		Credentials credentials = new Credentials();
		credentials.username = username;
		credentials.password = password;
		// Gson maps the Credentials fields to a JSON object with password and username members.
		JsonElement jsonElement = new Gson().toJsonTree(credentials);
	        try {
		MobileServiceClient mMobileServiceClient = new MobileServiceClient(zumoURL, zumoKey, context);
	        
	        CTLog.getInstance().log("shell", 20000, "Starting zumo login...");
		// Call the API and log the response	
	        mMobileServiceClient.invokeApi("authenticateme", jsonElement, "POST", parameters,new ApiJsonOperationCallback() {

		    @Override
		    public void onCompleted(JsonElement jsonElement, Exception e, ServiceFilterResponse serviceFilterResponse) {    
			if (serviceFilterResponse != null)
			{
			CTLog.getInstance().log("shell", 20000, "Zumo Login: "+ serviceFilterResponse.getStatus().toString());
			}
		        // No error and status 200 means success. No error with another status, or an
		        // unparsable body, means failure. An error with status 401 means failure, and any
		        // other error cancels the attempt. No error and no response sends no broadcast at
		        // all.
		        if (e == null)
		        {
		        	if  (serviceFilterResponse != null && serviceFilterResponse.getStatus().getStatusCode() == 200)
		        	{
		        		try
		        		{
		        			// success
		        			Gson gson = new Gson();
		        			// Expects a reply with authenticationToken and a user object holding
		        			// userId; a malformed body raises JsonSyntaxException and becomes a
		        			// failed login.
		        			Response response = gson.fromJson(jsonElement, Response.class);
		        			String userID = response.user.userId;
		        			String userToken = response.authenticationToken;
		        			loginSuccess(context, userID, userToken);
		        		}
		        		catch( JsonSyntaxException jsonException )
		        		{
		        			jsonException.printStackTrace();
		        			failLogin(context);
		        		}
		        	}
		        	else if( serviceFilterResponse != null )
		        	{
		        		failLogin(context);
		        	}
		        }
		        else
		        {
		        		if( serviceFilterResponse != null && serviceFilterResponse.getStatus().getStatusCode() == 401 )
		        		{
		        			CTLog.getInstance().log("shell", 20000, "Zumo Login: "+ serviceFilterResponse.getStatus().toString());
		        			CTLog.getInstance().log("shell", 20000, "Zumo Login: "+ String.valueOf(e.getCause()));
		        			// login failure
		        			failLogin(context);
		        		}
		        		else
		        		{
		        			CTLog.getInstance().log("shell", 20000, "Zumo Login: "+ String.valueOf(e.getCause()));
		        			cancelLogin(context);		        			
		        		}
		        }
		    }
	        });
	        
		} 
		catch (MalformedURLException e)
		{
			// When the client cannot be created for the given URL, the attempt is cancelled rather
			// than failed.
			e.printStackTrace();
			// could not even call the login service
			CTLog.getInstance().log("shell", 40000, "Cannot do Arrow zumo login: " + e.getMessage());
			// just cancel the login attempt
			ArrowUtils.cancelLogin(context);
		}
	    }
	   
    /**
     * Synchronized on the class, so only one logout runs at a time. The caller's thread waits on
     * the latch, so this can block for up to five minutes.
     */
    public static synchronized boolean doArrowLogout(final Context context) {
    	
    	          final CountDownLatch done = new CountDownLatch(1);
    	          
    		loggedOut = false;
    		String zumoURL = com.syvonix.utils.Prefs.get().getString("zumoAppUrl", "");
    	    String zumoKey = com.syvonix.utils.Prefs.get().getString("zumoAppKey", "");
    	    List<Pair<String, String>> parameters = new ArrayList<Pair<String, String>>();
    	    try
    	    {
    	    	MobileServiceClient mMobileServiceClient = new MobileServiceClient(zumoURL, zumoKey, context);
    	    
    	    	mMobileServiceClient.invokeApi("logout", "POST", parameters,new ApiJsonOperationCallback() {
 
    	    		@Override
    	    		public void onCompleted(JsonElement jsonElement, Exception e, ServiceFilterResponse serviceFilterResponse) {    
    	    			// check http code
    	    			if (serviceFilterResponse != null && serviceFilterResponse.getStatus().getStatusCode() == 200 )
    	    			{
                        // Blanks the stored user id and token, each in its own synchronous commit.
                        com.syvonix.utils.Prefs.get().edit().putString("zumoUserId", "").commit();
                        com.syvonix.utils.Prefs.get().edit().putString("zumoUserToken", "").commit();
                        loggedOut = true;
                        CTLog.getInstance().log("shell", 20000, "Zumo Logged out ok");	
    	    			}
    	    			else
    	    			{
    	    				CTLog.getInstance().log("shell", 20000, "Zumo Logout fail");	
    	    				if (serviceFilterResponse != null)
    	    				{
    	    					CTLog.getInstance().log("shell", 20000, "Zumo Logout: " + serviceFilterResponse.getStatus().toString());
    	    				}
    	    			}
		           // Counted down on every callback outcome, so await returns as soon as any reply
		           // arrives.
		           done.countDown();
    	    		}
   	        });
  	        
    	    	// If five minutes pass with no reply, await simply returns and the method reports
    	    	// loggedOut, which is still false.
    	    	done.await(5, TimeUnit.MINUTES);
   		} 
   		catch (MalformedURLException e)
   		{
   			e.printStackTrace();
   			// could not even call the logout service
   			CTLog.getInstance().log("shell", 40000, "Zumo Logout: " + e.toString());
   		}
   		catch (InterruptedException e)
   		{
   			e.printStackTrace();
   			CTLog.getInstance().log("shell", 40000, "Zumo Logout: " + e.toString());
   		}

    		
    		return loggedOut;
    	}

    public static void failLogin(Context context) {
	CTLog.getInstance().log("shell", 40000, "Failed to log in to Arrow/Zumo");
	final Intent i = new Intent();
	    i.setAction("com.syvonix.dwblive.FAILED_ZUMO_LOGIN");
	    context.sendBroadcast(i, "com.syvonix.dwblive.permission.RECEIVE_ZUMO_LOGIN");
	}

    /**
     * Carries the user id and token as the id and token extras for receivers of the finished
     * action.
     */
    public static void loginSuccess(Context context, String userId, String token) {
			final Intent i = new Intent();
			i.putExtra("id", userId);
			i.putExtra("token", token);
	    i.setAction("com.syvonix.dwblive.FINISHED_ZUMO_LOGIN");
	    context.sendBroadcast(i, "com.syvonix.dwblive.permission.RECEIVE_ZUMO_LOGIN");
	}
   
    /**
     * Only broadcasts the logout action and makes no service call.
     */
    public static void logout(Context context) {
	    CTLog.getInstance().log("shell", 20000, "Locally logging out of Arrow/Zumo");
	    final Intent i = new Intent();
	    i.setAction("com.syvonix.dwblive.ZUMO_LOGOUT");
	    context.sendBroadcast(i, "com.syvonix.dwblive.permission.RECEIVE_ZUMO_LOGIN");
	}

    /* Maps onto field names for Zumo login service */
    static class Credentials {
	/**
	 * Field names become the JSON member names, so renaming them changes the request body.
	 */
	public String password;
	public String username;
    }

    /* Maps on to zumo server response */
    class Response {
  		/**
  		 * Filled by Gson from the login reply, so the names must match its members.
  		 */
  		public String authenticationToken;
  		public User user;
    }

    class User {
			public String userId;
    }
   }
