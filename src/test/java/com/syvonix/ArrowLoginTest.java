/*
 * Drives the Arrow login activity under Robolectric and checks the broadcast it ends with. open
 * builds the activity with a login page URL, an app URL and a key. login feeds a ctauth URL to the
 * page's WebViewClient, as the page itself would, and then waits for the first broadcast the
 * application has recorded. Because login always reads the first recorded broadcast, tests clear
 * the recorded broadcasts between logins.
 */
package com.syvonix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.syvonix.dwblive.MDesignShellArrowLoginActivity;
import com.syvonix.dwblive.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The Arrow login screen. */
public class ArrowLoginTest extends HostBase {
	/**
	 * Prefix shared by the broadcast actions the activity sends and the cancel intent it receives;
	 * each use appends the action's own suffix.
	 */
	private static final String ACTION = "com.syvonix.dwblive.";

	/**
	 * The login page comes from the test server, while appUrl picks where the credentials are
	 * checked. Tests steer toward success, failure or cancel by appending a path to the base URL.
	 */
	private ActivityController<MDesignShellArrowLoginActivity> open(String appUrl) {
		Intent intent = new Intent(app, MDesignShellArrowLoginActivity.class).putExtra("url", server.getBaseUrl() + "/login.html")
				.putExtra("appUrl", appUrl).putExtra("appKey", "key");
		return Robolectric.buildActivity(MDesignShellArrowLoginActivity.class, intent).setup();
	}

	/** Hands the credentials to the screen as its login page does and returns the broadcast that ends the login. */
	private Intent login(ActivityController<MDesignShellArrowLoginActivity> c, String password) throws Exception {
		WebView webView = findWebView(c.get().getWindow().getDecorView());
		// A true result means the WebViewClient took the ctauth URL itself instead of letting the
		// page load it.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "ctauth://?username=alice&password=" + password));
		assertTrue(c.get().isFinishing());
		// The outcome is broadcast only after the activity has started finishing, so it is polled
		// for instead of read at once.
		waitFor("the login outcome", () -> !broadcasts().isEmpty());
		return broadcasts().get(0);
	}

	private List<Intent> broadcasts() {
		// A new list is taken so callers hold a snapshot and not the shadow's own list.
		return new ArrayList<Intent>(shadowOf(app).getBroadcastIntents());
	}

	@Test
	public void loginBroadcastsTheServersIdAndToken() throws Exception {
		ActivityController<MDesignShellArrowLoginActivity> c = open(server.getBaseUrl());
		Intent done = login(c, "secret");
		assertEquals(ACTION + "FINISHED_ZUMO_LOGIN", done.getAction());
		assertEquals("alice", done.getStringExtra("id"));
		assertFalse(done.getStringExtra("token").isEmpty());
		// Pausing and stopping the finished activity must not send a second outcome, which the
		// size check below proves.
		c.pause().stop();
		assertEquals(1, broadcasts().size());
	}

	@Test
	public void rejectedOrBrokenLoginsFailOrCancel() throws Exception {
		// Three cases run here: a wrong password, a server answer that is not JSON, and a path
		// with nothing behind it. Only the last one cancels instead of failing.
		assertEquals(ACTION + "FAILED_ZUMO_LOGIN", login(open(server.getBaseUrl()), "wrong").getAction());
		// Cleared because login returns broadcasts().get(0), which would otherwise still be the
		// earlier outcome.
		shadowOf(app).clearBroadcastIntents();
		serve("bad/api/authenticateme", "not json");
		assertEquals(ACTION + "FAILED_ZUMO_LOGIN", login(open(server.getBaseUrl() + "/bad"), "secret").getAction());
		shadowOf(app).clearBroadcastIntents();
		assertEquals(ACTION + "CANCELLED_ZUMO_LOGIN", login(open(server.getBaseUrl() + "/none"), "secret").getAction());
	}

	@Test
	public void leavingWithoutLoginCancels() throws Exception {
		ActivityController<MDesignShellArrowLoginActivity> c = open(server.getBaseUrl());
		// A new intent with the cancel action makes the activity show the cancelled toast and
		// finish. The matching broadcast is read only after pause and stop.
		c.newIntent(new Intent(ACTION + "CANCELLED_ZUMO_LOGIN"));
		assertEquals(app.getString(R.string.cancelled_arrow_reauth), ShadowToast.getTextOfLatestToast());
		assertTrue(c.get().isFinishing());
		c.pause().stop();
		assertEquals(ACTION + "CANCELLED_ZUMO_LOGIN", broadcasts().get(0).getAction());
	}

	@Test
	public void pdfDownloadErrorIsShownAndNoViewerOpens() throws Exception {
		// Only a url extra ending in .pdf is given, with no appUrl. The server has no such file,
		// so the download fails and a toast shows the 404.
		Intent intent = new Intent(app, MDesignShellArrowLoginActivity.class).putExtra("url", server.getBaseUrl() + "/none.pdf");
		MDesignShellArrowLoginActivity a = Robolectric.buildActivity(MDesignShellArrowLoginActivity.class, intent).setup().get();
		waitFor("the download error", () -> ShadowToast.getTextOfLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("404"));
		assertNull(shadowOf(a).getNextStartedActivity());
	}
}
