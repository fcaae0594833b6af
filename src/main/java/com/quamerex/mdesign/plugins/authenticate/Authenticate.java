/*
 * Runs HTTP Basic authentication against a configured server and copies the returned cookies into
 * the WebView cookie store. execute dispatches the page actions: "auth" uses the saved credentials
 * when saving is allowed and both are non-empty; otherwise it registers this plugin with the host
 * activity and shows its authentication screen, and gotCredentialsFromUser later resumes the same
 * path. continueAuth runs getNewAuthCookie on a background thread and reports the outcome through
 * the callbackContext field, which every execute call replaces.
 */
package com.quamerex.mdesign.plugins.authenticate;

import android.os.SystemClock;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.syvonix.dwblive.MDesignShellActivity;
import com.syvonix.service.push.zumo.ZumoPushSystem;
import com.syvonix.utils.ArrowUtils;
import com.syvonix.utils.HttpConnection;
import com.syvonix.utils.Prefs;
import com.syvonix.utils.Utils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.binary.Base64;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;

/**
 * Used to display the authentication page.
 */
public class Authenticate extends CordovaPlugin {

	public static final int REQUEST_CODE = 0xc0df;

	/**
	 * Fetched in the constructor and re-fetched in execute if still null; getNewAuthCookie syncs
	 * through its own CookieManager and CookieSyncManager instances instead.
	 */
	private CookieSyncManager cookieSyncManager = null;
	/**
	 * Overwritten by every execute call and read by the auth thread when it finishes, so the
	 * outcome goes to the most recent call's callback.
	 */
	CallbackContext callbackContext;

	public Authenticate() {
		cookieSyncManager = CookieSyncManager.getInstance();
	}


	private String constructURL() {
		String url = "http";
		if (Prefs.get().getBoolean("secureConnectionCheck", false)) {
			url += "s";
		}
		url += "://";

		if (Prefs.get().getString("connectionMethodList", "manual").equals("manual")) {
			url += Prefs.get().getString("hostConnectionEdit", "0.0.0.0");
			url += ":";
			String port = Prefs.get().getString("portConnectionEdit", "616");
			url += (port.length() == 0) ? "616" : port;
			url += "/mdesign/0/procs/authenticateme.html" + Utils.getParams((MDesignShellActivity) cordova.getActivity(), true, true);

		} else {

			// The stored redirect URL must split into at least six pieces, and the scheme built
			// above is replaced by its own.
			String fullRedirectUrl = Prefs.get().getString("redirectURL", "");
			String[] split = fullRedirectUrl.split("/", 10);

			url = split[0] + split[1] + "//" +
					split[2] + "/" + split[3] + "/" +
					split[4] + "/" + split[5] +
					"/authenticateme.html" + Utils.getParams((MDesignShellActivity) cordova.getActivity(), true, true);
		}

		return url;
	}

	/**
	 * Returns at once; the outcome reaches the page only later, from the new thread.
	 */
	private void continueAuth(final String username, final String password) {
		System.out.println("Auth: Continuing Auth");

		new Thread(new Runnable() {
			@Override
			public void run() {
				Thread.currentThread().setName("Auth thread");
				System.out.println("Auth: Starting Auth Process");

				boolean success = getNewAuthCookie(username, password);
				System.out.println("Auth: Auth Process Complete");

				if (callbackContext == null) {
					// No page call waits for the answer: the credentials came from the external viewer.
				} else if (success) {
					System.out.println("Auth: Returning OK");
					callbackContext.success();
				} else {
					System.out.println("Auth: Returning FAIL");
					callbackContext.error("Failed to authenticate");
				}
			}
		}).start();

	}

    /**
     * Authenticate against the HTTP server.
     *
     * @param username
     * @param password
     * @return true on success, false otherwise
     */
	final boolean getNewAuthCookie(String username, String password) {
		// Stays true only on an HTTP 200 response; any other code or a caught exception sets it to
		// false.
		boolean success = true;

		// Set up the Basic Auth details
		StringBuffer buffer = new StringBuffer();
		buffer.append(username);
		buffer.append(":");
		buffer.append(password);
		byte[] toEncode = buffer.toString().getBytes();

		byte[] encoded = new Base64().encode(toEncode);
		String encodedAsString = new String(encoded);
		String authHeaderPair = "Basic " + encodedAsString;

		// Do the auth itself
		try {
			String url = constructURL();
			HttpURLConnection c = HttpConnection.create(url);
			c.setRequestProperty("Authorization", authHeaderPair);

			System.out.println("Auth: Connecting: " + url);

            int responseCode = c.getResponseCode();
			System.out.println("Auth: Response received: " + responseCode);

			if (responseCode == HttpURLConnection.HTTP_OK) {

				System.out.println("Auth: Merging cookies");
				final CookieManager manager =CookieManager.getInstance();

                final Map<String, List<String>> headers = c.getHeaderFields();
                Set<String> headerKeys = headers.keySet();

                for (String k : headerKeys) {

                    // HttpURLConnection files the status line under a null key, which is why null
                    // is skipped before the case-insensitive match.
                    if (k != null && k.equalsIgnoreCase("set-cookie")) {

                        List<String> cookies = headers.get(k);
						System.out.println(cookies);

						String scheme = Prefs.getUseSSL() ? "https" : "http";

						// Cookies are stored under the URL built from the SSL, host and port
						// preferences, not under the request URL.
						String urlforCookie = scheme + "://" + Prefs.getHost() + ":" + Prefs.getPort() + "/";
						for(String cookie : cookies) {

							String[] cookieVal = cookie.split(";");
							// Only the leading name=value pair survives, without attributes:
							// "SID=a=b; Path=/; HttpOnly" becomes "SID=a=b;", because the limit of
							// 2 keeps later '=' signs in the value.
							String cordovaCookieVal = cookieVal[0].trim().split("=", 2)[0].trim() + "=" + cookieVal[0].trim().split("=", 2)[1].trim() + ";";


							manager.setCookie(urlforCookie, cordovaCookieVal);
						}

                    }
                }
				// The code waits a full second after the sync before returning, so the cookies are
				// in place when the page continues.
				CookieSyncManager.getInstance().sync();
				//Make sure the cookies have definitely gone through
				SystemClock.sleep(1000);
				System.out.println("Auth: Completed.");
			} else {
                success = false;

				// Clearing the password makes the next "auth" call fail the non-empty check in
				// execute and show the prompt instead.
				if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED || responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
					// Invalidate the credentials so that the user has to enter a new password
					Prefs.get().edit().putString("passwordCredentialEdit", "").commit();
				}
			}
			c.disconnect();

		} catch (IOException|KeyManagementException|NoSuchAlgorithmException e) {
			// On these failures the stored password is kept, unlike with a 401 or 403 response.
			success = false;
		}

		return success;

	}

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
		// Stays true for the four known actions; false tells Cordova the action is unknown.
		boolean actionResult = true;
		this.callbackContext = callbackContext;

		if (cookieSyncManager == null) {
			cookieSyncManager = CookieSyncManager.getInstance();
		}
		if (action.equals("arrowLogin")) {
			ZumoPushSystem.startLogin(cordova.getActivity());
			callbackContext.success();
		}
		else if(action.equals("clearZumoCredentials")) {

			ArrowUtils.logout(cordova.getActivity());
			callbackContext.success();
		} else if (action.equals("auth")) {

				// If saving is disabled, or either stored value is empty, control falls through to
				// the activity's prompt, which keeps this call's callback for the later result.
				boolean canSavePassword = Prefs.get().getBoolean("canSavePassword", true);

				if(canSavePassword) {
					String username = Prefs.getUsername();
					String password = Prefs.getPassword();

					if(username.length() > 0 && password.length() > 0) {
						continueAuth(username, password);
						return actionResult;
					}
				}
				((MDesignShellActivity)cordova.getActivity()).setAuthenticatePlugin(this);
				((MDesignShellActivity)cordova.getActivity()).cancelHttpHandlerAuthDialog();
				((MDesignShellActivity)cordova.getActivity()).showCustomAuthentication(1);

		} else {
			actionResult = false;
		}

		return actionResult;
	}


	/**
	 * The username is always stored; the password is saved only if allowed, otherwise it is
	 * cleared and kept for notifications alone, before the usual background authentication.
	 */
	public void gotCredentialsFromUser(String username, String password) {
		Prefs.setUsername(username);
		boolean canSavePassword = Prefs.get().getBoolean("canSavePassword", true);
		if (canSavePassword) {
			Prefs.setPassword(password);
		} else {
			// Delete the saved password
			Prefs.setPassword("");
			// But store it for the notifications plist
			Prefs.setPasswordForNotificationsPList(password);
		}


		continueAuth(username, password);
	}

}
