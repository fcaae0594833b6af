/*
 * Collects battery, traffic, memory, storage and version figures into one JSONObject on each timer
 * tick and sends it as a push message. start schedules this task on its own Timer. run calls each
 * collector in turn and then sendInfo, which rereads the options the engine saved in Prefs to get
 * the channel, subchannel, notification and time to live. Each collector catches the JSON errors
 * raised inside it and logs them, so the later steps still run. stop cancels both the task and its
 * timer, and a stopped instance cannot be started again.
 */
package com.syvonix.service.devicestatus;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.StatFs;

import com.syvonix.service.db.NotificationsDBException;
import com.syvonix.service.db.PushMessage;
import com.syvonix.service.push.PushEngine;
import com.syvonix.utils.CTLog;
import com.syvonix.utils.Prefs;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceStatusStreamer extends TimerTask {
	/**
	 * Set by start and cleared by stop; each streamer owns its own Timer thread.
	 */
	private Timer timer;

	private void getBatteryInfo(JSONObject info) {
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// Registering a null receiver for the sticky battery broadcast returns the last battery
		// intent without subscribing to updates.
		Intent batteryStatus = PushEngine.get().getContext().registerReceiver(null, ifilter);
		int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
		// FULL counts as charging, so a plugged-in battery at 100% still reports true.
		boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
		int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
		boolean usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
		boolean acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;
		int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		// Level divided by scale as a percentage, for example level 45 with scale 50 gives 90.0.
		float batteryPct = (level / (float)scale) * 100;
		
		try {
			info.put("batteryCharging", isCharging);
			info.put("batteryUsbCharging", usbCharge);
			info.put("batteryAcCharging", acCharge);
			info.put("batteryPercent", batteryPct);
		} catch (JSONException e) {
			CTLog.getInstance().log("shell", 40000, "Failed during DeviceStatusStreamer.getBatteryInfo: " + e.getMessage());
		}
	}
	
	private void getMemoryInfo(JSONObject info) {
		try {
			FileReader mr = new FileReader("/proc/meminfo");
			BufferedReader br = new BufferedReader(mr, 8192);
			// First two lines of /proc/meminfo, values given in kB
			String line = "";
			for (int i = 0; i < 2; i++)
				line += " " + br.readLine();
			// The leading space produces an empty first token, so index 2 is the first line's
			// value and index 5 the second's. For example " A: 2048 kB B: 512 kB" yields 2048 and
			// 512, which are stored as 2048*1024 and 512*1024 bytes.
			String[] a = line.split("\\s+");
			info.put("memoryTotal", Long.valueOf(a[2]) * 1024);
			info.put("memoryAvailable", Long.valueOf(a[5]) * 1024);
			br.close();
		} catch (Exception e) {
			CTLog.getInstance().log("shell", 40000, "Failed during DeviceStatusStreamer.getMemoryInfo: " + e.getMessage());
		}
	}

	private void getStorageInfo(JSONObject info) {
		try {
			StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
			// A double block size makes the products floating point, so 1,000,000 blocks of 4096
			// bytes give 4.096e9 instead of overflowing an int.
			double blockSize = stat.getBlockSize();
			info.put("storageCardTotal", stat.getBlockCount() * blockSize);
			info.put("storageCardAvailable", stat.getAvailableBlocks() * blockSize);

			stat = new StatFs(Environment.getDataDirectory().getPath());
			blockSize = stat.getBlockSize();
			info.put("storageInternalTotal", stat.getBlockCount() * blockSize);
			info.put("storageInternalAvailable", stat.getAvailableBlocks() * blockSize);
		} catch (JSONException e) {
			CTLog.getInstance().log("shell", 40000, "Failed during DeviceStatusStreamer.getStorageInfo: " + e.getMessage());
		}
	}

	private void getTrafficInfo(JSONObject info) {
		// This app's own UID, so the last two keys count only this app's traffic.
		int uid = android.os.Process.myUid();
		try {
			info.put("trafficMobileRxBytes", TrafficStats.getMobileRxBytes());
			info.put("trafficMobileRxPackets", TrafficStats.getMobileRxPackets());
			info.put("trafficMobileTxBytes", TrafficStats.getMobileTxBytes());
			info.put("trafficMobileTxPackets", TrafficStats.getMobileTxPackets());
			info.put("trafficTotalRxBytes", TrafficStats.getTotalRxBytes());
			info.put("trafficTotalRxPackets", TrafficStats.getTotalRxPackets());
			info.put("trafficTotalTxBytes", TrafficStats.getTotalTxBytes());
			info.put("trafficTotalTxPackets", TrafficStats.getTotalTxPackets());
			info.put("trafficMdcRxBytes", TrafficStats.getUidRxBytes(uid));
			info.put("trafficMdcTxBytes", TrafficStats.getUidTxBytes(uid));
		} catch (JSONException e) {
			CTLog.getInstance().log("shell", 40000, "Failed during DeviceStatusStreamer.getTrafficInfo: " + e.getMessage());
		}
	}
	private void getVersionInfo(JSONObject extra) {
		try {
			Context context = PushEngine.get().getContext();
			extra.put("shellVersion", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
		} catch (JSONException e) {
			CTLog.getInstance().log("shell", 40000, "Failed to get Shell version for sending");
			e.printStackTrace();
		} catch (PackageManager.NameNotFoundException e) {
			CTLog.getInstance().log("shell", 40000, "Failed to get Shell version for sending");
			e.printStackTrace();
		}
		
		try {
			String versionsJSON = Prefs.get().getString("javascriptVersions", null);
			// Parsing the stored string nests it as JSON rather than an escaped string. When
			// nothing is saved, putting null removes the key.
			extra.put("javascriptVersions", (versionsJSON != null) ? new JSONObject(versionsJSON) : null);
		} catch (JSONException e) {
			CTLog.getInstance().log("shell", 40000, "Failed to get Javascript versions for sending");
			e.printStackTrace();
		}
		
	}
	private void sendInfo(JSONObject info) {
		// Options are reread on every tick, so once the engine clears them, reports are silently
		// skipped.
		String optionsJSON = Prefs.get().getString(DeviceStatusEngine.PREFS_DEVICE_STATUS_ENGINE, null);
		
		if (optionsJSON != null) {
			try {
				JSONObject options = new JSONObject(optionsJSON);
	
				String responseChannel = options.getString("responseChannel");
				String responseSubchannel = options.getString("responseSubchannel");
				// Only the notification is optional and defaults to empty. The other three getters
				// throw JSONException if their key is missing.
				String responseNotification = options.optString("responseNotification", "");
				// Time to live is in hours, so 24 adds 24*60*60*1000 = 86,400,000 ms to the
				// current time.
				long responseExpiry = new Date().getTime() + (options.getLong("responseTimeToLive") * 60 * 60 * 1000);
	
				info.put("verb", "devicestatusresponse");
				PushMessage pm = PushMessage.createNewPushMessage(responseChannel, responseSubchannel, info.toString());
				pm.setNotification(responseNotification);
				pm.setExpiry(responseExpiry);
				PushEngine.get().sendPushMessage(pm);
			} catch (JSONException e) {
				CTLog.getInstance().log("shell", 40000, "Failed during DeviceStatusStreamer.sendLocation: " + e.getMessage());
			} catch (NotificationsDBException e) {
				CTLog.getInstance().log("shell", 40000, "Failed during DeviceStatusStreamer.sendLocation: " + e.getMessage());
			}
		}
	}

	@Override
	public void run() {
		// A fresh object is built on each tick, and every collector adds its keys before sendInfo
		// serializes it.
		JSONObject info = new JSONObject();
		getBatteryInfo(info);
		getTrafficInfo(info);
		getMemoryInfo(info);
		getStorageInfo(info);
		getVersionInfo(info);
		sendInfo(info);
	}

	public void start(long frequency) {
		timer = new Timer();
		// The first run happens immediately and then repeats every frequency seconds.
		// Timer.schedule throws IllegalStateException for a task that was already scheduled or
		// cancelled, so a new streamer is needed for each start.
		timer.schedule(this, 0, frequency * 1000);
	}

	public void stop() {
		// Cancelling a task that was never scheduled just returns false, so stop also works before
		// start.
		cancel();
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

}
