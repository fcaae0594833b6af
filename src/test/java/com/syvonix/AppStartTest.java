/*
 * Robolectric tests of app start-up against the test server. Each test launches
 * MDesignShellActivity with the notifications service running. It then checks the loaded page, the
 * stored settings, the dialogs shown, or the Authenticate plugin's results. shownDialog finds a
 * visible AlertDialog by its message text, and most tests wait on it or on Prefs values because
 * the work finishes asynchronously.
 */
package com.syvonix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.CookieManager;
import android.widget.EditText;

import com.syvonix.dwblive.MDesignShellActivity;
import com.syvonix.dwblive.MDesignShellArrowLoginActivity;
import com.syvonix.dwblive.R;
import com.syvonix.stubs.AndroidHost;
import com.syvonix.utils.Prefs;

import java.util.List;


import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class AppStartTest extends HostBase {

	/** The app as the launcher starts it, with the notifications service running. */
	ActivityController<MDesignShellActivity> start() {
		AndroidHost.startService(app);
		// setup runs create, start and resume, so the activity is in the foreground when returned.
		return Robolectric.buildActivity(MDesignShellActivity.class).setup();
	}

	static Dialog shownDialog(String text) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// Only an AlertDialog has a message to match; other dialogs are never returned.
			CharSequence m = d instanceof AlertDialog ? shadowOf((AlertDialog) d).getMessage() : null;
			// Dismissed dialogs stay in the shown list, so isShowing filters them out.
			if (d.isShowing() && m != null && m.toString().contains(text)) {
				return d;
			}
		}
		return null;
	}

	@Test
	public void startLoadsTheServersAppPage() throws Exception {
		serve("mdesign/0/iphone-shell/settings.plist", "<plist>\n <dict>\n  <key>CanSavePassword</key>\n  <true/>\n"
				+ "  <key>ShouldLockSettings</key>\n  <true/>\n  <key>ForceHTTPS</key>\n  <false/>\n </dict>\n</plist>\n");
		serve("mdesign/0/android-shell/notifications.txt", "DataRequest,x");
		serve("mdesign/0/index.html", "<html>app</html>");
		final MDesignShellActivity activity = start().get();
		final CordovaWebView view = (CordovaWebView) field(activity, CordovaActivity.class, "appView");
		final String page = server.getBaseUrl() + "/mdesign/0/index.html";
		// The app cache's state calls load javascript: URLs next, so the page is read where Cordova keeps it.
		waitFor("the app page", () -> page.equals(field(view, view.getClass(), "loadedUrl")));
		// ShouldLockSettings in the served plist becomes the shouldLockSettings setting.
		assertTrue(Prefs.get().getBoolean("shouldLockSettings", false));
		// The push system is the first comma-separated field of notifications.txt, and the whole
		// text is stored as well.
		waitFor("the push system", () -> "DataRequest".equals(Prefs.get().getString("pushSystem", "")));
		assertEquals("DataRequest,x", Prefs.get().getString("notificationConfigString", ""));
	}

	@Test
	public void serverDownShowsAWarning() throws Exception {
		server.stop();
		MDesignShellActivity activity = start().get();
		waitFor("the warning", () -> shownDialog("Could not connect") != null);
		// The warning leaves the activity running instead of finishing it.
		assertFalse(activity.isFinishing());
	}

	@Test
	public void authWithStoredCredentials() throws Exception {
		Prefs.setUsername("alice");
		Prefs.setPassword("secret");
		MDesignShellActivity activity = start().get();
		assertEquals(PluginResult.Status.OK.ordinal(), first(exec(activity, "Authenticate", "auth", "[]")).getStatus());
		String cookie = CookieManager.getInstance().getCookie(server.getBaseUrl() + "/");
		// The cookie itself is the failure message, showing what was actually set.
		assertTrue(cookie, cookie != null && cookie.contains("auth="));

		Prefs.setPassword("wrong");
		assertEquals(PluginResult.Status.ERROR.ordinal(), first(exec(activity, "Authenticate", "auth", "[]")).getStatus());
		// A rejected password is erased from the settings.
		assertEquals("", Prefs.getPassword());
	}

	@Test
	public void authAsksForCredentials() throws Exception {
		Prefs.setUsername("alice");
		MDesignShellActivity activity = start().get();
		// With no password stored, auth does not answer at once; its result arrives in results
		// only after the dialog is confirmed.
		List<PluginResult> results = exec(activity, "Authenticate", "auth", "[]");
		waitFor("the credentials dialog", () -> shownDialog("Please enter your mDesign credentials") != null);
		AlertDialog dialog = (AlertDialog) shownDialog("Please enter your mDesign credentials");
		// The username field is prefilled from the stored username.
		assertEquals("alice", ((EditText) dialog.findViewById(R.id.keychain_username_edit)).getText().toString());
		((EditText) dialog.findViewById(R.id.keychain_password_edit)).setText("secret");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(PluginResult.Status.OK.ordinal(), first(results).getStatus());
		assertEquals("secret", Prefs.getPassword());
	}

	@Test
	public void zumoLogoutAndArrowLogin() throws Exception {
		MDesignShellActivity activity = start().get();
		exec(activity, "Authenticate", "clearZumoCredentials", "[]");
		boolean logout = false;
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			// Any broadcast with the ZUMO_LOGOUT action counts.
			logout |= "com.syvonix.dwblive.ZUMO_LOGOUT".equals(i.getAction());
		}
		assertTrue(logout);
		exec(activity, "Authenticate", "arrowLogin", "[]");
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(MDesignShellArrowLoginActivity.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void settingsChangePromptsToQuitInTheForegroundOnly() throws Exception {
		ActivityController<MDesignShellActivity> controller = start();
		Prefs.get().edit().putString("settingsChangeNotification", "1").commit();
		// Idling the main looper runs any work the settings change posted.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Dialog prompt = shownDialog("Settings have changed");
		assertNotNull(prompt);
		prompt.dismiss();
		// Once paused, the activity is in the background, so a second, different value must show
		// no prompt.
		controller.pause();
		Prefs.get().edit().putString("settingsChangeNotification", "2").commit();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(null, shownDialog("Settings have changed"));
	}
}
