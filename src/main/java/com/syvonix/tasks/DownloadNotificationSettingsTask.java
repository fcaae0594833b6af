/*
 * Fetches the notification settings text over HTTP with Basic authentication and hands it to an
 * observer. doInBackground builds the URL from the shared server settings, reads the whole body,
 * and keeps it only on status 200. onPostExecute then passes the kept string, or the empty
 * default, to the observer on the UI thread.
 */
package com.syvonix.tasks;

import com.syvonix.utils.CTLog;
import com.syvonix.utils.HttpConnection;
import com.syvonix.utils.Prefs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.http.client.ClientProtocolException;

/*
 * Downloads the notification settings text file from the server using basic authentication.
 *  */
public class DownloadNotificationSettingsTask extends DownloadTask {
	/**
	 * Stays empty unless a 200 response arrives; it is written on the worker thread and read in
	 * onPostExecute.
	 */
	private String notificationsString = "";
	private DownloadNotificationSettingsObserver observer;

	public DownloadNotificationSettingsTask(DownloadNotificationSettingsObserver observer) {
		this.observer = observer;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		CTLog.getInstance().log("shell", 0, "Fetching Notification PList");
		
		try {
			String notificationsLocation = constructPListURL("android", "notifications", "txt");
			String username = Prefs.getUsername();
			String password = Prefs.getPasswordForNotificationsPList();
			String combo = new StringBuffer(username).append(":").append(password).toString();
			// Encodes username:password in Base64 for the Basic scheme; e.g. user "a" and password
			// "b" give the header value "Basic YTpi".
			String auth = "Basic " + new String(new Base64().encode(combo.getBytes()));
			HttpURLConnection con = HttpConnection.create(notificationsLocation);
			con.setRequestProperty("Authorization", auth);
			// Waits 2000 ms between reads once the device is provisioned, otherwise 5000 ms.
			con.setReadTimeout(Prefs.get().getBoolean("isProvisioned", false) ? 2000 : 5000);
			con.connect();

			// For an error status of 400 or above, getInputStream throws an IOException, which the
			// catch below logs, leaving the string empty.
			InputStream in = con.getInputStream();

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try {
				IOUtils.copy(in, baos);
			} finally {
				in.close();
			}
			baos.flush();
			baos.close();
			
			byte[] byteData = baos.toByteArray();
			String responseBody = new String(byteData, Charset.forName("UTF-8"));
			int code = con.getResponseCode();

			if (code == 200) {
				notificationsString = responseBody;
			}

		} catch (ClientProtocolException e) {
			CTLog.getInstance().log("shell", 40000, "ClientProtocolException during Notifications PList download.");
			e.printStackTrace();
		} catch (IllegalStateException e) {
			CTLog.getInstance().log("shell", 40000, "IllegalStateException during Notifications PList download.");
			e.printStackTrace();
		} catch (IOException e) {
			CTLog.getInstance().log("shell", 40000, "IOException during Notifications PList download.");
			e.printStackTrace();
		} catch (KeyManagementException e) {
			CTLog.getInstance().log("shell", 40000, "KeyManagementException during Notifications PList download.");
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			CTLog.getInstance().log("shell", 40000, "NoSuchAlgorithmException during Notifications PList download.");
			e.printStackTrace();
		}
		CTLog.getInstance().log("shell", 1, "Notification settings fetching complete");
		// Returns true whatever happened; success shows only as a non-empty string passed to the
		// observer.
		return true;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		observer.fetchedNotificationSettings(notificationsString);
	}
}
