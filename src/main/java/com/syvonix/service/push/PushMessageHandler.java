package com.syvonix.service.push;

import com.syvonix.service.db.NotificationsDBException;
import com.syvonix.service.db.PushMessage;
import com.syvonix.service.devicestatus.DeviceStatusEngine;
import com.syvonix.service.location.LocationEngine;
import com.syvonix.utils.CTLog;
import com.syvonix.utils.Prefs;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushMessageHandler {

	private PushMessage message = null;
	
	public PushMessageHandler(PushMessage message) {
		super();
		this.message = message;
	}
	
	private boolean handleDeviceStatusStart(JSONObject json) {
		try {
			DeviceStatusEngine.get().requestUpdates(json);
		} catch (Exception e) {
			CTLog.getInstance().log("shell", 40000, "Failed during PushMessageHandler.handleDeviceStatusStart: " + e.getMessage());
		}
		return true;
	}

	private boolean handleDeviceStatusStop(JSONObject json) {
		try {
			DeviceStatusEngine.get().removeUpdates(true);
		} catch (Exception e) {
			CTLog.getInstance().log("shell", 40000, "Failed during PushMessageHandler.handleDeviceStatusStop: " + e.getMessage());
		}
		return true;
	}

	private boolean handleLocationStart(JSONObject json) {
		try {
			LocationEngine.get().requestUpdates(json);
		} catch (Exception e) {
			CTLog.getInstance().log("shell", 40000, "Failed during PushMessageHandler.handleLocationStart: " + e.getMessage());
		}
		return true;
	}

	private boolean handleLocationStop(JSONObject json) {
		try {
			LocationEngine.get().removeUpdates(true);
		} catch (Exception e) {
			CTLog.getInstance().log("shell", 40000, "Failed during PushMessageHandler.handleLocationStop: " + e.getMessage());
		}
		return true;
	}

	@SuppressWarnings({ "unchecked" })
	private boolean handleLogChange(JSONObject json) throws JSONException {
		boolean result = false;
		String name = json.getString("name");
		if (name.equals("shell")) {
			CTLog ctLog = CTLog.getInstance();

			if (json.optBoolean("removeAllAppenders")) {
				ctLog.removeAllAppenders(name);
			}
			
			String removeAppenders = json.optString("removeAppender");
			if (!removeAppenders.isEmpty()) {
				ctLog.removeAppender(name, removeAppenders);
			}
			
			String addAppenders = json.optString("addAppender");
			if (!addAppenders.isEmpty()) {
				ctLog.addAppender(name, addAppenders, json);
			}
			
			String level = json.optString("level");
			if (!level.isEmpty()) {
				ctLog.setLevel(name, level);
			}
			
			result = true;
		}
		return result;
	}
	
	@SuppressWarnings("unchecked")
	private boolean handleLogStateRequest(JSONObject json) throws NotificationsDBException, JSONException {
		String name = json.optString("name", "shell");
		boolean result = false;
		if (name.equals("shell")) {
			String responseChannel = json.getString("responseChannel");
			String responseSubchannel = json.getString("responseSubchannel");
			String responseNotification = json.getString("responseNotification");
			long responseTimeToLive = json.optLong("responseTimeToLive", 24);
			long expiry = (new Date().getTime())+(responseTimeToLive*60*60*1000);
			
			JSONObject response = new JSONObject();
			response.put("verb", "logstateresponse");
			response.put("name", "shell");
			CTLog ctLog = CTLog.getInstance();
			response.put("level", ctLog.getLevel(name));
			JSONArray appenders = ctLog.getAppenders(name);
			if (appenders != null) {
				response.put("appenders", appenders);
			}
			
			PushMessage pm = PushMessage.createNewPushMessage(responseChannel, responseSubchannel, response.toString());
			pm.setNotification(responseNotification);
			pm.setExpiry(expiry);
			PushEngine.get().sendPushMessage(pm);

			result = true;
		}
		return result;
	}
	
	private boolean handleLogStreamStart(JSONObject json) {
		if (json.optBoolean("system")) {
			CTLog.getInstance().addAppender("shell", "NotifyLogAppender", json);
			CTLog.getInstance().addAppender("framework", "NotifyLogAppender", json);
		}
		CTLog.getInstance().addAppender("application", "NotifyLogAppender", json);
		
		CTLog.getInstance().log("shell", 20000, "Log streaming started");
		return true;
	}

	private boolean handleLogStreamStop(JSONObject json) {
		CTLog.getInstance().log("shell", 20000, "Log streaming stopping");
		
		CTLog.getInstance().removeAppender("shell", "NotifyLogAppender");
		CTLog.getInstance().removeAppender("framework", "NotifyLogAppender");
		CTLog.getInstance().removeAppender("application", "NotifyLogAppender");
		
		CTLog.getInstance().log("shell", 20000, "Log streaming stopped");
		return true;
	}
	
	private boolean handleSettingsChange(JSONObject json) {
		try {
			
			if (json.optBoolean("clearAllSettings")) {
				Prefs.get().edit().clear().commit();
			}
			
			setPrefsString(json, "connectionMethodList");
			setPrefsBoolean(json, "secureConnectionCheck");
			setPrefsString(json, "hostConnectionEdit");
			setPrefsString(json, "portConnectionEdit");
			setPrefsString(json, "aliasEdit");
			setPrefsString(json, "usernameCredentialEdit");
			setPrefsString(json, "passwordCredentialEdit");
			setPrefsBoolean(json, "settingsLocked");
			setPrefsBoolean(json, "passwordLocked");
			
			if (json.has("showLinksInExternalBrowser")) {
				boolean b = json.getBoolean("showLinksInExternalBrowser");
				Prefs.get().edit().putBoolean("useExternalBrowserCheck", b).commit();
			}
			
			promptQuit();
		} catch (Exception e) {
			CTLog.getInstance().log("shell", 40000, "Failed during PushMessageHandler.handleSettingsChange: " + e.getMessage());
		}
		return true;
	}
	
	private boolean handleSettingsRequest(JSONObject json) {
		try {
			String responseChannel = json.getString("responseChannel");
			String responseSubchannel = json.getString("responseSubchannel");
			String responseNotification = json.optString("responseNotification", "");
			long responseTimeToLive = json.optLong("responseTimeToLive", 24);
			long expiry = (new Date().getTime())+(responseTimeToLive*60*60*1000);
			
			JSONObject response = new JSONObject();
			response.put("verb", "devicesettingsresponse");
			response.put("usernameCredentialEdit", Prefs.getUsername());
			response.put("hostConnectionEdit", Prefs.get().getString("hostConnectionEdit", ""));
			response.put("portConnectionEdit", Prefs.get().getString("portConnectionEdit", ""));
			response.put("secureConnectionCheck", Prefs.getUseSSL());
			
			PushMessage pm = PushMessage.createNewPushMessage(responseChannel, responseSubchannel, response.toString());
			pm.setNotification(responseNotification);
			pm.setExpiry(expiry);
			PushEngine.get().sendPushMessage(pm);

		} catch (JSONException e) {
			CTLog.getInstance().log("shell", 40000, "Failed during PushMessageHandler.handleSettingsRequest: " + e.getMessage());
		} catch (NotificationsDBException e) {
			CTLog.getInstance().log("shell", 40000, "Failed during PushMessageHandler.handleSettingsRequest: " + e.getMessage());
		}
		return true;
	}
	
	private void promptQuit() {
		Prefs.get().edit().remove("settingsChangeNotification").commit();
		Prefs.get().edit().putBoolean("settingsChangeNotification", true).commit();	
	}
	
	private void setPrefsBoolean(JSONObject json, String name) {
		if (json.has(name)) {
			Prefs.get().edit().putBoolean(name, json.optBoolean(name)).commit();
		}
	}

	private void setPrefsString(JSONObject json, String name) {
		if (json.has(name)) {
			String s = json.isNull(name) ? null : json.optString(name);
			if (s != null) {
				Prefs.get().edit().putString(name, s).commit();
			} else {
				Prefs.get().edit().remove(name).commit();
			}
		}
	}
	
	private boolean wipeDataRequest(JSONObject json) {
		
		try {
			String responseChannel = json.getString("responseChannel");
			String responseSubchannel = json.getString("responseSubchannel");
			String responseNotification = json.optString("responseNotification", "");
			long responseTimeToLive = json.optLong("responseTimeToLive", 24);
			long expiry = (new Date().getTime())+(responseTimeToLive*60*60*1000);
			
			JSONObject response = new JSONObject();
			response.put("verb", "wipedataresponse");
			
			PushMessage pm = PushMessage.createNewPushMessage(responseChannel, responseSubchannel, response.toString());
			pm.setNotification(responseNotification);
			pm.setExpiry(expiry);
			PushEngine.get().sendPushMessage(pm);
			
			Thread.sleep(10000);
		} catch (Exception e) {
			CTLog.getInstance().log("shell", 40000, e.getMessage());
		}
		
		Prefs.eraseAllSettings();
		Prefs.clearForNewUser();
		Prefs.get().edit().putBoolean("restartApp", false).commit();
		android.os.Process.killProcess(android.os.Process.myPid()); // Kill app
		return true;
	}
	
	public boolean handle() {
		boolean result = true;
		
		boolean delete = false;
		String verb = null;
		String content = this.message.getContent();
		if (content != null) {
			if (Prefs.getUsername().equals(message.getChannel())) {
				if (message.getSubchannel().equals("system")) {
					
					try {
						JSONObject json = new JSONObject(content);
						verb = json.getString("verb");
						String name = json.optString("name");
						if (!verb.equals("logmessage") && !name.equals("shell")) {
							// Settings changes may carry credentials, so their content is not logged
							String logged = verb.equals("settingschange") ? "(settings change)" : content;
							CTLog.getInstance().log("shell", 10000, "Received system notification content: " + logged);
						}

						if (verb.equals("logchange")) 						result = handleLogChange(json);
						else if (verb.equals("logmessage")) 				{} // Not handled here
						else if (verb.equals("logstaterequest")) 			result = handleLogStateRequest(json);
						else if (verb.equals("logstateresponse")) 			{} // Not handled here
						else if (verb.equals("locationstart")) 				result = handleLocationStart(json);
						else if (verb.equals("locationstop")) 				result = handleLocationStop(json);
						else if (verb.equals("locationresponse")) 			{} // Not handled here
						else if (verb.equals("devicestatusstart")) 			result = handleDeviceStatusStart(json);
						else if (verb.equals("devicestatusstop")) 			result = handleDeviceStatusStop(json);
						else if (verb.equals("devicestatusresponse")) 		{} // Not handled here
						else if (verb.equals("settingschange")) 			result = handleSettingsChange(json);
						else if (verb.equals("getdevicesettings")) 			result = handleSettingsRequest(json);
						else if (verb.equals("wipedatarequest")) 			result = wipeDataRequest(json);
						else if (verb.equals("wipedataresponse")) 			{} // Not handled here
						else if (verb.equals("logstart")) 					result = handleLogStreamStart(json);
						else if (verb.equals("logstop")) 					result = handleLogStreamStop(json);
						else {
							CTLog.getInstance().log("shell", 40000, "Message "+verb+" not understood ("+message.getId()+")");
							result = false;
						}
						delete = result;
					} catch (Exception e) {
						if (verb != null) {
							CTLog.getInstance().log("shell", 40000, "Failed during PushMessageHandler.handle for verb "+verb+": " + e.getMessage());
						} else {
							CTLog.getInstance().log("shell", 40000, "Failed during PushMessageHandler.handle: " + e.getMessage());
						}
					}
				}
			}
		}
		
		if (delete) {
			try {
				PushEngine.get().deleteMessage(this.message.getId());
			} catch (NotificationsDBException e) {
				CTLog.getInstance().log("shell", 40000, "Message "+this.message.getId()+" could not be deleted: " + e.getMessage());
			}
		}
		
		return delete;
	}
}
