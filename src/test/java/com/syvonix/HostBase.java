package com.syvonix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.syvonix.service.db.NotificationsDB;
import com.syvonix.service.push.PushEngine;
import com.syvonix.service.push.PushSystem;
import com.syvonix.stubs.AndroidHost;
import com.syvonix.stubs.KeyStoreStandIn;
import com.syvonix.stubs.MDesignServer;
import com.syvonix.utils.Prefs;
import com.syvonix.utils.crypto.EncryptionSwitcher;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each test runs as a fresh app process against the mDesign server stand-in on this machine: the
 * process-wide singletons are reset, the keystore stand-in is installed and the settings point at
 * the server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostBase {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	protected Application app;
	protected MDesignServer server;
	protected File root;

	@Before
	public void startHost() throws Exception {
		// Clears the encryption and push-system singletons and the registry of push systems by
		// name, so state from an earlier test does not carry over.
		setStatic(EncryptionSwitcher.class, "INSTANCE", null);
		setStatic(PushSystem.class, "currentSystem", null);
		((Map<?, ?>) getStatic(PushSystem.class, "systemsByName")).clear();
		// Only the database handle inside the NotificationsDB singleton is dropped, not the
		// singleton itself.
		Field db = NotificationsDB.class.getDeclaredField("db");
		db.setAccessible(true);
		db.set(NotificationsDB.get(), null);
		// The engine instance itself stays; only its listeners, service, UI flag and context are
		// reset.
		PushEngine.get().cancelAllReceiveMessageNotifications();
		for (String listeners : new String[] { "storeListeners", "outboxListeners" }) {
			Field f = PushEngine.class.getDeclaredField(listeners);
			f.setAccessible(true);
			((Map<?, ?>) f.get(PushEngine.get())).clear();
		}
		PushEngine.get().setService(null);
		PushEngine.get().setUiAvailability(false);
		KeyStoreStandIn.install();
		app = RuntimeEnvironment.getApplication();
		PushEngine.get().setContext(app);
		root = tmp.newFolder("server");
		// The server serves files from root, which is where serve writes them.
		server = new MDesignServer(root);
		server.addUser("alice", "secret");
		server.start();
		Prefs.create(app);
		// commit writes synchronously, so the host and port are stored before any test code reads
		// them.
		Prefs.get().edit().putString("hostConnectionEdit", "127.0.0.1")
				.putString("portConnectionEdit", String.valueOf(server.getPort())).commit();
	}

	@After
	public void stopHost() {
		server.stop();
	}

	/**
	 * path is relative to the server root. Missing parent folders are created and an existing file
	 * is overwritten.
	 */
	protected void serve(String path, String text) throws Exception {
		File file = new File(root, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// Hands the condition and a 20000 ms limit to AndroidHost.runUntil; a false result fails
		// the test, naming what was awaited.
		assertTrue("timed out waiting for " + what, AndroidHost.runUntil(condition, 20000));
	}

	/**
	 * Searches depth-first in child order and returns the first WebView found, or null if there is
	 * none.
	 */
	protected static WebView findWebView(View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				WebView found = findWebView(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	protected static String lastUrl(WebView webView) {
		return shadowOf(webView).getLastLoadedUrl();
	}

	protected static Object field(Object o, Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** Runs a plugin action through the activity's own PluginManager; the list collects its results. */
	protected static List<PluginResult> exec(CordovaActivity activity, String plugin, String action, String args) throws Exception {
		// A thread-safe list, because results can keep arriving after exec returns; callers wait
		// on it with first.
		final List<PluginResult> results = new CopyOnWriteArrayList<>();
		CordovaWebView view = (CordovaWebView) field(activity, CordovaActivity.class, "appView");
		// The callback id is fixed as "id", and every result sent through it goes into the list
		// instead of to the web view.
		view.getPluginManager().getPlugin(plugin).execute(action, new JSONArray(args), new CallbackContext("id", view) {
			@Override
			public void sendPluginResult(PluginResult r) {
				results.add(r);
			}
		});
		return results;
	}

	protected static PluginResult first(List<PluginResult> results) throws Exception {
		// Waits until at least one result has arrived, then returns the earliest one.
		waitFor("a plugin result", () -> !results.isEmpty());
		return results.get(0);
	}

	private static Object getStatic(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	private static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}
}
