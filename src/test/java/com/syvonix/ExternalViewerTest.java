/*
 * Exercises the external web viewer activity. It covers loading a URL or an HTML page, handing a
 * downloaded PDF to another app, releasing the wake lock when that download is cancelled,
 * returning ctauth credentials as the activity result, and asking for HTTP auth through the login
 * dialog. It also covers being started by the main shell for links to other hosts once the
 * settings ask for it. open sets the viewer class on whatever intent it is given, so a test can
 * pass bare extras or a copy of an intent the shell started.
 */
package com.syvonix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.syvonix.dwblive.MDesignShellActivity;
import com.syvonix.dwblive.MDesignShellExternalWebViewer;
import com.syvonix.dwblive.R;
import com.syvonix.service.db.PushMessage;
import com.syvonix.service.push.PushEngine;
import com.syvonix.stubs.AndroidHost;
import com.syvonix.utils.Prefs;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

public class ExternalViewerTest extends HostBase {

	/**
	 * setup() runs the activity through create, start and resume, so the WebView has been given
	 * its content by the time this returns.
	 */
	private MDesignShellExternalWebViewer open(Intent extras) {
		return Robolectric.buildActivity(MDesignShellExternalWebViewer.class,
				extras.setClass(app, MDesignShellExternalWebViewer.class)).setup().get();
	}

	private static WebView webView(Activity a) {
		return (WebView) a.findViewById(R.id.externalBrowserWebview);
	}

	@Test
	public void loadsTheUrlOrThePageAndCloses() throws Exception {
		String url = server.getBaseUrl() + "/page.html";
		MDesignShellExternalWebViewer viewer = open(new Intent().putExtra("url", url));
		assertEquals(url, lastUrl(webView(viewer)));

		// With page and base extras, the viewer loads the HTML against that base URL instead of
		// loading a URL.
		viewer = open(new Intent().putExtra("page", "<p>hi</p>").putExtra("base", "http://example.invalid/"));
		assertEquals("<p>hi</p>", shadowOf(webView(viewer)).getLastLoadDataWithBaseURL().data);
		viewer.findViewById(R.id.externalBrowserClose).performClick();
		assertTrue(viewer.isFinishing());
	}

	@Test
	public void pdfIsDownloadedAndHandedOn() throws Exception {
		serve("docs/a.pdf", "%PDF-1.4 test");
		final MDesignShellExternalWebViewer viewer = open(new Intent().putExtra("url", server.getBaseUrl() + "/docs/a.pdf"));
		final Intent[] view = new Intent[1];
		// The started intent is written into an array from the lambda, because a lambda may only
		// capture effectively final locals.
		waitFor("the PDF hand-off", () -> (view[0] = shadowOf(viewer).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_VIEW, view[0].getAction());
		assertEquals("application/pdf", view[0].getType());
		File pdf = new File(view[0].getData().getPath());
		// The PDF is saved in the activity's external cache directory and handed over by its path.
		assertEquals(viewer.getExternalCacheDir(), pdf.getParentFile());
		assertEquals("%PDF-1.4 test", new String(Files.readAllBytes(pdf.toPath()), "UTF-8"));

		// a PDF the server does not have: the error shows and no viewer opens on the old file
		final MDesignShellExternalWebViewer missing = open(new Intent().putExtra("url", server.getBaseUrl() + "/docs/none.pdf"));
		waitFor("the download error", () -> ShadowToast.getTextOfLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("404"));
		assertNull(shadowOf(missing).getNextStartedActivity());
	}

	@Test
	public void cancellingThePdfDownloadReleasesTheWakeLock() throws Exception {
		// A socket with a backlog of 1 that never accepts or answers, so the download hangs and
		// its progress dialog stays up.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			open(new Intent().putExtra("url", "http://127.0.0.1:" + silent.getLocalPort() + "/a.pdf"));
			// The wake lock is already held while the download is under way.
			assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
			// Idling the main looper after the cancel lets the dialog's cancel handling run.
			ShadowDialog.getLatestDialog().cancel();
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Checked after the socket is closed, since the release may only come once the stalled
		// request ends.
		waitFor("the wake lock's release", () -> !ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void ctauthUrlReturnsTheCredentials() throws Exception {
		MDesignShellExternalWebViewer viewer = open(new Intent().putExtra("url", server.getBaseUrl() + "/login.html"));
		WebView webView = webView(viewer);
		// savePassword arrives as text in the URL and comes back as a boolean extra.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
				"ctauth://?username=alice&password=secret&savePassword=true"));
		assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
		Intent result = shadowOf(viewer).getResultIntent();
		assertEquals("alice", result.getStringExtra("username"));
		assertEquals("secret", result.getStringExtra("password"));
		assertTrue(result.getBooleanExtra("savePassword", false));
		assertTrue(viewer.isFinishing());
	}

	@Test
	public void httpAuthAsksWithTheLoginDialog() throws Exception {
		MDesignShellExternalWebViewer viewer = open(new Intent().putExtra("url", server.getBaseUrl() + "/secure.html"));
		WebView webView = webView(viewer);
		final List<String> proceeded = new ArrayList<>();
		// The handler only records what proceed receives, so the check sees exactly what the
		// dialog passed on.
		shadowOf(webView).getWebViewClient().onReceivedHttpAuthRequest(webView, new HttpAuthHandler() {
			@Override
			public void proceed(String username, String password) {
				proceeded.add(username + ":" + password);
			}
		}, "127.0.0.1", "mDesign");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.loginUserName)).setText("alice");
		((EditText) dialog.findViewById(R.id.loginPassword)).setText("secret");
		// The positive button reads both fields; idling the looper runs the click's work before
		// the check.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[alice:secret]", proceeded.toString());
	}

	@Test
	public void linksToOtherHostsOpenTheViewerAndItsCredentialsLogIn() throws Exception {
		Prefs.setUsername("alice");
		AndroidHost.startService(app);
		MDesignShellActivity activity = Robolectric.buildActivity(MDesignShellActivity.class).setup().get();
		WebView page = findWebView(activity.getWindow().getDecorView());
		WebViewClient client = shadowOf(page).getWebViewClient();
		String other = "http://example.invalid/doc.html";
		// Before the settings change, a link to another host returns false, so the page's own
		// WebView loads it and no viewer starts.
		assertFalse(client.shouldOverrideUrlLoading(page, other));
		assertNull(shadowOf(activity).getNextStartedActivity());

		// A settingschange message on the user's channel and the system subchannel turns on
		// showLinksInExternalBrowser.
		PushEngine.get().messageReceived(PushMessage.createNewPushMessage("alice", "system",
				"{\"verb\":\"settingschange\",\"showLinksInExternalBrowser\":true}"));
		// Links on the server's own host still load in place, even with the setting on.
		assertFalse(client.shouldOverrideUrlLoading(page, server.getBaseUrl() + "/mdesign/0/other.html"));
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertTrue(client.shouldOverrideUrlLoading(page, other));
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(MDesignShellExternalWebViewer.class.getName(), started.getComponent().getClassName());
		assertEquals(other, started.getStringExtra("url"));

		// The viewer is opened from a copy of the intent the shell started.
		MDesignShellExternalWebViewer viewer = open(new Intent(started));
		shadowOf(webView(viewer)).getWebViewClient().shouldOverrideUrlLoading(webView(viewer),
				"ctauth://?username=alice&password=secret&savePassword=false");
		// Handing the viewer's result back to the shell makes it log in with those credentials;
		// the auth cookie appears once that login succeeds.
		shadowOf(activity).receiveResult(started, shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
		waitFor("the auth cookie", () -> String.valueOf(CookieManager.getInstance().getCookie(server.getBaseUrl() + "/")).contains("auth="));
		// With savePassword false, the main password stays empty while the copy kept for
		// notifications holds it.
		assertEquals("", Prefs.getPassword());
		assertEquals("secret", Prefs.getPasswordForNotificationsPList());
	}
}
