/*
 * Keeps a single device-status streamer running per process. requestUpdates saves the options in
 * Prefs and starts a new streamer, start replays the saved options, and stop halts the streamer
 * but keeps the options so it can be resumed.
 */
package com.syvonix.service.devicestatus;

import com.syvonix.utils.CTLog;
import com.syvonix.utils.Prefs;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceStatusEngine {
	private static DeviceStatusEngine INSTANCE = new DeviceStatusEngine();
	private DeviceStatusStreamer deviceStatusStreamer;
	public static final String PREFS_DEVICE_STATUS_ENGINE = "deviceStatusEngine";

	public static DeviceStatusEngine get() {
		return INSTANCE;
	}


	/**
	 * Passing true also deletes the saved options, so a later start() finds nothing to resume.
	 */
	public void removeUpdates(Boolean clearPrefs) {
		if (deviceStatusStreamer != null) {
			deviceStatusStreamer.stop();
			deviceStatusStreamer = null;
		}
		if (clearPrefs)
			Prefs.get().edit().remove(PREFS_DEVICE_STATUS_ENGINE).commit();
	}

	/**
	 * Null options means reload the saved copy, and nothing starts if none is saved. Non-null
	 * options overwrite the saved copy first. getLong throws JSONException when frequency is
	 * absent.
	 */
	public void requestUpdates(JSONObject options) throws JSONException {
		if (options == null) {
			String optionsJSON = Prefs.get().getString(PREFS_DEVICE_STATUS_ENGINE, null);
			if (optionsJSON != null)
				options = new JSONObject(optionsJSON);
		} else
			Prefs.get().edit().putString(PREFS_DEVICE_STATUS_ENGINE, options.toString()).commit();

		if (options != null) {
			// Any running streamer is stopped first because a TimerTask cannot be rescheduled, and
			// the old one would otherwise keep reporting.
			stop();

			long frequency = options.getLong("frequency");
			deviceStatusStreamer = new DeviceStatusStreamer();
			deviceStatusStreamer.start(frequency);
		}
	}

	public void start() {
		try {
			requestUpdates(null);
		} catch (JSONException e) {
			CTLog.getInstance().log("shell", 40000, "Failed during DeviceStatusEngine.start: " + e.getMessage());
		}
	}

	public void stop() {
		removeUpdates(false);
	}
}
