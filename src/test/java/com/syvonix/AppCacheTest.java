/*
 * Robolectric tests that drive the service's app cache against the test server. Each test serves
 * some files and a cache manifest, starts the cache through NotificationsClient, and waits on the
 * state strings the observer collects. Checks then look at the pending and live cache folders, the
 * validPendingCache setting and AppCache.find. The last test runs the Provisioner plugin's
 * canSwapCache, swapCache and setComplete actions through the activity.
 */
package com.syvonix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.syvonix.dwblive.MDesignShellActivity;
import com.syvonix.service.DefaultNotificationsObserver;
import com.syvonix.service.NotificationsClient;
import com.syvonix.service.appcache.AppCache;
import com.syvonix.service.appcache.DownloadTask;
import com.syvonix.stubs.AndroidHost;
import com.syvonix.utils.Prefs;

import java.io.File;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The service's app cache, seen through NotificationsClient, and the Provisioner plugin. */
public class AppCacheTest extends HostBase {
	/**
	 * Copy-on-write lets the observer add entries while the test iterates the list in its checks.
	 */
	private final List<String> states = new CopyOnWriteArrayList<String>();

	private NotificationsClient startCache(boolean initialProvision) throws Exception {
		AndroidHost.startService(app);
		NotificationsClient client = new NotificationsClient(app, new DefaultNotificationsObserver() {
			public void connectedToService() {
				states.add("connected");
			}

			public void appCacheStateChanged(int state, String reason) {
				// Each state is stored as "state reason"; an empty reason gives strings such as "2
				// ", which the tests match exactly.
				states.add(state + " " + reason);
			}
		});
		client.connect();
		// The status and start requests are sent only after the service reports that it is
		// connected.
		waitFor("the service", () -> states.contains("connected"));
		client.requestAppCacheStatusChanges();
		client.startAppCache(initialProvision);
		return client;
	}

	private static String read(InputStream in) throws Exception {
		try {
			return IOUtils.toString(in, StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}

	@Test
	public void initialProvisionDownloadsTheManifestAndSwapsItIn() throws Exception {
		serve("mdesign/0/index.html", "<html>app</html>");
		serve("mdesign/0/js/app.js", "var a;");
		serve("mdesign/0/cache.manifest", "CACHE MANIFEST\n# version 1\nindex.html\n\nNETWORK:\njs/live.js\nCACHE:\njs/app.js\n");
		android.webkit.CookieManager.getInstance().setCookie(server.getBaseUrl(), "sid=YQ==");
		NotificationsClient client = startCache(true);
		final String base = server.getBaseUrl() + "/mdesign/0/";
		final File manifest = new File(app.getFilesDir(), "cache.manifest");
		// "2 " alone is not enough; the manifest file must also exist before the swap's results
		// are checked.
		waitFor("the swap", () -> states.contains("2 ") && manifest.exists());
		// Each CACHE or explicit entry gives one "0 url"; js/live.js sits under NETWORK and is not
		// downloaded.
		assertTrue(states.containsAll(Arrays.asList("7 ", "3 ", "5 ", "0 " + base + "index.html", "0 " + base + "js/app.js")));
		// Seven entries: connected, states 7, 3 and 5, the two downloads and the final 2.
		assertEquals(7, states.size());
		assertFalse(Prefs.get().getBoolean("validPendingCache", true));
		assertEquals("var a;", read(AppCache.find(base + "js/app.js")));
		assertNull(AppCache.find(base + "js/live.js"));
		// A URL that climbs above the server root finds nothing in the cache.
		assertNull(AppCache.find(server.getBaseUrl() + "/../../cache.manifest"));
		// The web view's cookies go with the cache's requests, values whole.
		assertTrue(((CookieManager) CookieHandler.getDefault()).getCookieStore().getCookies().toString().contains("sid=YQ=="));

		// Later polls: the same manifest is no update; a changed one is downloaded and waits for a swap.
		states.clear();
		client.startAppCache(false);
		waitFor("the second poll", () -> states.contains("2 "));
		assertFalse(states.contains("5 "));
		// Only cache.manifest is left; no -downloading copy or second manifest remains.
		assertEquals("[cache.manifest]", Arrays.toString(app.getFilesDir().list((dir, name) -> name.startsWith("cache.manifest"))));
		serve("mdesign/0/cache.manifest", "CACHE MANIFEST\nindex.html\n");
		client.startAppCache(false);
		// A changed manifest is downloaded again, reaching state 4 instead of swapping.
		waitFor("the update", () -> states.contains("4 "));
		assertTrue(states.contains("5 "));
		assertTrue(Prefs.get().getBoolean("validPendingCache", false));
		// The live cache still serves the old file until a swap.
		assertEquals("var a;", read(AppCache.find(base + "js/app.js")));
	}

	@Test
	public void anEntryOutsideThePendingFolderIsRefused() throws Exception {
		serve("mdesign/0/index.html", "<html>app</html>");
		serve("x", "outside");
		// The server's folder is named "server": the second entry is served, but lands outside pending.
		serve("mdesign/0/cache.manifest", "CACHE MANIFEST\nindex.html\n/../server/x\n");
		startCache(false);
		final File downloading = new File(app.getFilesDir(), "cache.manifest-downloading");
		waitFor("the download", () -> states.contains("5 ") && !downloading.exists());
		assertFalse(new File(app.getFilesDir(), "cache/server/x").exists());
		// One refused entry keeps the whole pending cache from being marked valid.
		assertFalse(Prefs.get().getBoolean("validPendingCache", false));
	}

	@Test
	public void aBadEntryFailsOnlyItsOwnDownload() throws Exception {
		serve("mdesign/0/index.html", "<html>app</html>");
		// "my page.html" is not served, so its download fails while index.html still succeeds.
		serve("mdesign/0/cache.manifest", "CACHE MANIFEST\nindex.html\nmy page.html\n");
		NotificationsClient client = startCache(false);
		final File downloading = new File(app.getFilesDir(), "cache.manifest-downloading");
		waitFor("the failed download", () -> states.contains("5 ") && !downloading.exists());
		assertFalse(Prefs.get().getBoolean("validPendingCache", false));
		// Entries are trimmed and a SETTINGS section names no files.
		serve("mdesign/0/cache.manifest", "CACHE MANIFEST\n index.html \nSETTINGS:\nprefer-online\n");
		client.startAppCache(false);
		waitFor("the next download", () -> states.contains("4 "));
		// Downloads land under cache/pending, mirroring the URL path.
		assertTrue(new File(app.getFilesDir(), "cache/pending/mdesign/0/index.html").exists());
	}

	@Test
	public void downloadTaskFillsThePendingFolder() throws Exception {
		serve("mdesign/0/index.html", "<html>app</html>");
		AndroidHost.startService(app);
		// call() returns true once the file is written under cache/pending.
		assertTrue(new DownloadTask(new URI(server.getBaseUrl() + "/mdesign/0/index.html")).call());
		assertEquals("<html>app</html>", FileUtils.readFileToString(new File(app.getFilesDir(), "cache/pending/mdesign/0/index.html"), StandardCharsets.UTF_8));
	}

	@Test
	public void provisionerSwapsTheAppsPendingCache() throws Exception {
		serve("mdesign/0/iphone-shell/settings.plist", "<plist><dict></dict></plist>");
		serve("mdesign/0/index.html", "<html>app</html>");
		serve("mdesign/0/p/1/visualize.html", "v1");
		serve("mdesign/0/cache.manifest", "CACHE MANIFEST\nindex.html\np/1/visualize.html\n");
		Prefs.get().edit().putBoolean("isProvisioned", true).putString("usedProcessVersions", "{\"p\":[\"2\"]}").commit();
		AndroidHost.startService(app);
		MDesignShellActivity activity = Robolectric.buildActivity(MDesignShellActivity.class).setup().get();
		final File manifest = new File(app.getFilesDir(), "cache.manifest");
		// The test goes on only after a pending cache is both marked valid and has its manifest
		// written.
		waitFor("a pending cache", () -> Prefs.get().getBoolean("validPendingCache", false) && manifest.exists());
		String page = server.getBaseUrl() + "/mdesign/0/index.html";
		int ok = PluginResult.Status.OK.ordinal();

		assertEquals("{\"canSwap\":true}", first(exec(activity, "Provisioner", "canSwapCache", "[]")).getMessage());
		// The app used process p version 2, which the new cache lacks: the swap is vetoed.
		assertEquals(ok, first(exec(activity, "Provisioner", "swapCache", "[]")).getStatus());
		// A vetoed swap still answers OK but leaves the live cache without the page.
		assertNull(AppCache.find(page));
		Prefs.get().edit().putString("usedProcessVersions", "{\"p\":[\"1\"]}").commit();
		assertEquals(ok, first(exec(activity, "Provisioner", "swapCache", "[]")).getStatus());
		assertEquals("<html>app</html>", read(AppCache.find(page)));
		// After a swap nothing is pending, so canSwapCache is false and swapCache answers with
		// ERROR.
		assertEquals("{\"canSwap\":false}", first(exec(activity, "Provisioner", "canSwapCache", "[]")).getMessage());
		assertEquals(PluginResult.Status.ERROR.ordinal(), first(exec(activity, "Provisioner", "swapCache", "[]")).getStatus());

		Prefs.get().edit().putBoolean("isProvisioned", false).putBoolean("clearDown", true).commit();
		// setComplete sets isProvisioned and clears clearDown.
		assertEquals(ok, first(exec(activity, "Provisioner", "setComplete", "[]")).getStatus());
		assertTrue(Prefs.get().getBoolean("isProvisioned", false));
		assertFalse(Prefs.get().getBoolean("clearDown", true));
	}
}
