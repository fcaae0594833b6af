package com.syvonix.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.syvonix.dwblive.MDesignShellActivity;

import java.io.File;

/**
 * Server URLs, built from the connection settings the same way as Authenticate.constructURL.
 */
public class Utils {

	/** The query string the server gets: "?deviceType=android[&deviceId=..][&shellVersion=..]". */
	public static String getParams(MDesignShellActivity activity, boolean withDevice, boolean withVersion) {
		String params = "?deviceType=android";
		if (withDevice) {
			params += "&deviceId=" + Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		if (withVersion) {
			try {
				params += "&shellVersion=" + activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				CTLog.getInstance().log("shell", 40000, "No package info: " + e.getMessage());
			}
		}
		return params;
	}

	/**
	 * "manual" (the default): http[s]://HOST:PORT/mdesign/0/; otherwise the redirect URL up to its
	 * fifth part ("scheme://host/mdesign/0") plus "/".
	 */
	private static String root() {
		SharedPreferences prefs = Prefs.get();
		if (prefs.getString("connectionMethodList", "manual").equals("manual")) {
			return (Prefs.getUseSSL() ? "https" : "http") + "://" + Prefs.getHost() + ":" + Prefs.getPort() + "/mdesign/0/";
		}
		String[] split = prefs.getString("redirectURL", "").split("/", 10);
		return split[0] + split[1] + "//" + split[2] + "/" + split[3] + "/" + split[4] + "/";
	}

	public static String constructURL(boolean withDeviceType, Context context) {
		return root() + "index.html" + (withDeviceType ? "?deviceType=android" : "");
	}

	public static String constructCacheManifestURL(Context context) {
		return root() + "cache.manifest";
	}

	public static String constructManifestRootURL(Context context) {
		return root();
	}

	public static String constructDataUploadURL(Context context) {
		return root() + "procs/datarequest";
	}

	/** Deletes a file or a whole folder tree; a missing file is no error. */
	public static void DeleteRecursive(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				DeleteRecursive(child);
			}
		}
		file.delete();
	}
}
