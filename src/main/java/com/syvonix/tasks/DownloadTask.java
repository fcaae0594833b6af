/*
 * Builds server URLs from stored preferences for the download tasks that extend it.
 */
package com.syvonix.tasks;

import android.os.AsyncTask;

import com.syvonix.utils.Prefs;

public abstract class DownloadTask extends AsyncTask<Void, Void, Boolean> {

	protected String ConstructServerURL() {
		String portSuffix = "";

		String urlPrefix = "";

		if(com.syvonix.utils.Prefs.getUseSSL())
		{
			urlPrefix += "http" + "s";
		}
		else
		{
			urlPrefix += "http";
		}
		urlPrefix +=  "://";

		urlPrefix += com.syvonix.utils.Prefs.get().getString("hostConnectionEdit", "0.0.0.0");

		String port = com.syvonix.utils.Prefs.get().getString("portConnectionEdit", "616");

		System.out.println("PORT: " + port);

		if(port.isEmpty())
		{
			port = "616";
		}

		if(!(port.equals("80") || port.equals("443")))
		{
			portSuffix = ":";
			portSuffix += port;
		}

		return urlPrefix + portSuffix;
	}

	protected String constructPListURL(String deviceType, String gatewayService, String extension) {
		String plistURL = "";

		plistURL += ConstructServerURL();

		// e.g. android, notifications and txt append /mdesign/0/android-shell/notifications.txt.
		plistURL += "/mdesign/0/" + deviceType

		+ "-shell/" + gatewayService + "." + extension;

		return plistURL;
	}

}
