package com.syvonix.dwblive;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;

import com.syvonix.stubs.AndroidHost;
import com.syvonix.stubs.KeyStoreStandIn;
import com.syvonix.stubs.MDesignServer;
import com.syvonix.utils.Prefs;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebViewImpl;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start command: plays the host's part (Robolectric) and no more. It installs the keystore
 * stand-in, starts the mDesign server stand-in on 127.0.0.1 with a small app, points the settings
 * at it, starts MDesignShellActivity with its notifications service, lets it run and prints what it
 * shows.
 */
public class Start {

	public static void main(String[] args) {
		Result result = new JUnitCore().run(Run.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Run {
		@Test
		public void run() throws Exception {
			KeyStoreStandIn.install();
			File root = Files.createTempDirectory("mdesign-server").toFile();
			write(root, "mdesign/0/iphone-shell/settings.plist", "<plist><dict><key>CanSavePassword</key><true/></dict></plist>");
			write(root, "mdesign/0/android-shell/notifications.txt", "DataRequest,start");
			write(root, "mdesign/0/index.html", "<html><body>mDesign app</body></html>");
			MDesignServer server = new MDesignServer(root);
			server.start();

			Application app = RuntimeEnvironment.getApplication();
			Prefs.create(app);
			Prefs.get().edit().putString("hostConnectionEdit", "127.0.0.1")
					.putString("portConnectionEdit", String.valueOf(server.getPort())).commit();
			AndroidHost.startService(app);
			MDesignShellActivity activity = Robolectric.buildActivity(MDesignShellActivity.class).setup().get();
			Field field = CordovaActivity.class.getDeclaredField("appView");
			field.setAccessible(true);
			// The page the web view loaded; javascript: calls into the page leave it as it is.
			final Field loaded = CordovaWebViewImpl.class.getDeclaredField("loadedUrl");
			loaded.setAccessible(true);
			final Object appView = field.get(activity);
			final String appPage = server.getBaseUrl() + "/mdesign/0/index.html";
			AndroidHost.runUntil(() -> appPage.equals(loaded.get(appView)), 10000);

			System.out.println("Web view: " + loaded.get(appView));
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			System.out.println("Dialog: " + (dialog != null && dialog.isShowing() ? shadowOf(dialog).getMessage() : "none"));
			server.stop();
		}
	}

	private static void write(File root, String path, String text) throws Exception {
		File file = new File(root, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
