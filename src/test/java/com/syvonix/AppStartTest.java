package com.syvonix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import com.syvonix.dwblive.MDesignShellActivity;
import com.syvonix.stubs.AndroidHost;
import com.syvonix.utils.Prefs;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AppStartTest extends HostBase {

	@Test
	public void startLoadsTheServersAppPage() throws Exception {
		serve("mdesign/0/iphone-shell/settings.plist", "<plist><dict><key>CanSavePassword</key><true/>"
				+ "<key>ShouldLockSettings</key><true/><key>ForceHTTPS</key><false/></dict></plist>");
		serve("mdesign/0/android-shell/notifications.txt", "DataRequest,x");
		serve("mdesign/0/index.html", "<html>app</html>");
		AndroidHost.startService(app);
		final MDesignShellActivity activity = Robolectric.buildActivity(MDesignShellActivity.class).setup().get();
		final WebView webView = findWebView(activity.getWindow().getDecorView());
		final String page = server.getBaseUrl() + "/mdesign/0/index.html";
		waitFor("the app page", () -> page.equals(lastUrl(webView)));
		assertTrue(Prefs.get().getBoolean("shouldLockSettings", false));
		waitFor("the push system", () -> "DataRequest".equals(Prefs.get().getString("pushSystem", "")));
		assertEquals("DataRequest,x", Prefs.get().getString("notificationConfigString", ""));
	}
}
