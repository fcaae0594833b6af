package com.syvonix.service.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.syvonix.service.db.PushMessage;
import com.syvonix.service.push.PushEngine;
import com.syvonix.utils.CTLog;
import com.syvonix.utils.Prefs;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton that sends a "locationresponse" message for each location update, to
 * the channel named in the saved options.
 */
public class LocationEngine implements LocationListener {
	private static LocationEngine INSTANCE = new LocationEngine();
	public static final String PREFS_LOCATION_ENGINE = "locationEngine";
	private boolean listening = false;

	public static LocationEngine get() {
		return INSTANCE;
	}

	private LocationManager locationManager() {
		return (LocationManager) PushEngine.get().getContext().getSystemService(Context.LOCATION_SERVICE);
	}

	public synchronized void removeUpdates(Boolean clearPrefs) {
		if (listening) {
			locationManager().removeUpdates(this);
			listening = false;
		}
		// stop() passes false so the saved options survive for start().
		if (clearPrefs)
			Prefs.get().edit().remove(PREFS_LOCATION_ENGINE).commit();
	}

	/**
	 * Null options reuse the saved copy, and non-null options are saved first so that start() can
	 * resume them. Options: frequency (seconds), optional provider (default GPS), and the
	 * response channel, subchannel, notification and time to live (hours).
	 */
	public synchronized void requestUpdates(JSONObject options) throws JSONException {
		if (options == null) {
			String optionsJSON = Prefs.get().getString(PREFS_LOCATION_ENGINE, null);
			if (optionsJSON != null)
				options = new JSONObject(optionsJSON);
		} else
			Prefs.get().edit().putString(PREFS_LOCATION_ENGINE, options.toString()).commit();

		if (options != null) {
			stop();
			locationManager().requestLocationUpdates(options.optString("provider", LocationManager.GPS_PROVIDER),
					options.getLong("frequency") * 1000, 0, this, Looper.getMainLooper());
			listening = true;
		}
	}

	public void start() {
		try {
			requestUpdates(null);
		} catch (Exception e) {
			CTLog.getInstance().log("shell", 40000, "Failed during LocationEngine.start: " + e.getMessage());
		}
	}

	public void stop() {
		removeUpdates(false);
	}

	@Override
	public void onLocationChanged(Location location) {
		// Options are reread from preferences on every update. If none are saved, nothing is sent.
		String optionsJSON = Prefs.get().getString(PREFS_LOCATION_ENGINE, null);
		if (optionsJSON == null)
			return;
		try {
			JSONObject options = new JSONObject(optionsJSON);
			JSONObject info = new JSONObject();
			info.put("verb", "locationresponse");
			info.put("latitude", location.getLatitude());
			info.put("longitude", location.getLongitude());
			info.put("accuracy", location.getAccuracy());
			info.put("altitude", location.getAltitude());
			info.put("speed", location.getSpeed());
			info.put("bearing", location.getBearing());
			info.put("time", location.getTime());
			info.put("provider", location.getProvider());

			PushMessage pm = PushMessage.createNewPushMessage(options.getString("responseChannel"),
					options.getString("responseSubchannel"), info.toString());
			pm.setNotification(options.optString("responseNotification", ""));
			pm.setExpiry(new Date().getTime() + (options.optLong("responseTimeToLive", 24) * 60 * 60 * 1000));
			PushEngine.get().sendPushMessage(pm);
		} catch (Exception e) {
			CTLog.getInstance().log("shell", 40000, "Failed during LocationEngine.onLocationChanged: " + e.getMessage());
		}
	}

	// Abstract in the LocationListener of older Android versions (the app runs from API 22).
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
