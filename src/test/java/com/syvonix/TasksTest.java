/*
 * Runs the app's background tasks against the local test server and the host file system, and
 * checks what each task leaves on disk or hands to its observer.
 */
package com.syvonix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.syvonix.tasks.ClearAttachmentsTask;
import com.syvonix.tasks.DownloadNotificationSettingsTask;
import com.syvonix.tasks.ZipPackageDownloader;
import com.syvonix.utils.Files;
import com.syvonix.utils.Prefs;
import com.syvonix.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class TasksTest extends HostBase {

	private static String read(File f) throws Exception {
		return new String(java.nio.file.Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	/** A served zip is unpacked into the appcache dir; an entry outside it is refused; a missing zip fails. */
	@Test
	public void zipPackageDownloaderUnpacksServedZip() throws Exception {
		// The zip is written into the served root, so the downloader fetches it over HTTP like any
		// package.
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(root, "pkg.zip")));
		// The entry ../escaped.txt would land beside the appcache folder if its name were joined
		// to that folder unchecked.
		for (String name : new String[] { "index.html", "js/app.js", "../escaped.txt" }) {
			zip.putNextEntry(new ZipEntry(name));
			zip.write(("content of " + name).getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
		}
		zip.close();
		String base = server.getBaseUrl() + "/";
		assertTrue(new ZipPackageDownloader(new URI(base + "pkg.zip"), app).execute().get(20, TimeUnit.SECONDS));
		File appCache = app.getDir("appcache", Context.MODE_PRIVATE);
		assertEquals("content of index.html", read(new File(appCache, "index.html")));
		assertEquals("content of js/app.js", read(new File(appCache, "js/app.js")));
		assertFalse(new File(appCache.getParentFile(), "escaped.txt").exists());
		// The server answers 404 for a file it does not have, and the task's result is then false.
		assertFalse(new ZipPackageDownloader(new URI(base + "missing.zip"), app).execute().get(20, TimeUnit.SECONDS));
	}

	@Test
	public void clearAttachmentsTaskEmptiesAttachmentsFolder() throws Exception {
		File dir = Files.getAttachmentsDir();
		new File(dir, "sub").mkdirs();
		// A nested file as well as a top-level one, so the clear has to reach into sub.
		java.nio.file.Files.write(new File(dir, "sub/a.pdf").toPath(), new byte[] { 1 });
		java.nio.file.Files.write(new File(dir, "b.txt").toPath(), new byte[] { 2 });
		ClearAttachmentsTask.restart(app);
		ClearAttachmentsTask.await();
		// The folder itself stays; only what is in it goes.
		assertTrue(dir.isDirectory());
		assertArrayEquals(new String[0], dir.list());
	}

	@Test
	public void notificationSettingsReachObserverOrEmptyWhenRefused() throws Exception {
		final AtomicReference<String> got = new AtomicReference<String>();
		new DownloadNotificationSettingsTask(got::set).execute();
		waitFor("the refused settings", () -> got.get() != null);
		// With no notifications.txt served the server answers 404, and the observer gets an empty
		// string rather than null.
		assertEquals("", got.get());
		serve("mdesign/0/android-shell/notifications.txt", "DataRequest,x");
		// Reset so that the wait below sees the second delivery, not the first one.
		got.set(null);
		new DownloadNotificationSettingsTask(got::set).execute();
		waitFor("the settings", () -> got.get() != null);
		assertEquals("DataRequest,x", got.get());
	}

	/** The redirect connection method: the URLs start from the redirect URL's root. */
	@Test
	public void urlBuildersFollowTheRedirectURL() {
		Prefs.get().edit().putString("connectionMethodList", "redirect")
				.putString("redirectURL", "https://gateway.example/mdesign/0/procs/redirect.html").commit();
		// The root is the redirect URL with its last two path segments, procs/redirect.html,
		// removed.
		assertEquals("https://gateway.example/mdesign/0/", Utils.constructManifestRootURL(app));
		assertEquals("https://gateway.example/mdesign/0/index.html", Utils.constructURL(false, app));
	}
}
