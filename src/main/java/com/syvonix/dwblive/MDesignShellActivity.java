/*
 * Hosts a Cordova web view showing the mDesign app and ties it to the notifications service and to
 * login prompts. onCreate loads the launch URL, puts in ShellWebViewClient, adds a corner hotspot
 * for the secret menu and connects nc. finishCreate then posts StartLoadRunnable, and the plist
 * download reports back through fetchedPList. That callback configures notifications, starts the
 * app cache and loads the app URL. Credentials reach the Authenticate plugin from the external
 * viewer's result in onActivityResult or through CredentialsHandler, and onDestroy undoes the
 * preference listener and the service connection.
 */
package com.syvonix.dwblive;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;

import com.quamerex.mdesign.plugins.authenticate.Authenticate;
import com.quamerex.mdesign.plugins.datawedge.DataWedge;
import com.quamerex.mdesign.plugins.notify.ClientConnectionWrapper;
import com.syvonix.service.NotificationsClient;
import com.syvonix.service.appcache.AppCache;
import com.syvonix.service.exceptions.MDesignServiceException;
import com.syvonix.tasks.DownloadNotificationSettingsObserver;
import com.syvonix.tasks.DownloadNotificationSettingsTask;
import com.syvonix.tasks.DownloadPListObserver;
import com.syvonix.utils.CTLog;
import com.syvonix.utils.Prefs;
import com.syvonix.utils.Utils;

import java.io.IOException;
import java.io.InputStream;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;

/**
 * The launcher activity: a Cordova web view that shows the mDesign app from the server, joined to
 * the notifications service through nc.
 */
public class MDesignShellActivity extends CordovaActivity implements DownloadPListObserver {

	/**
	 * Created in onCreate, so fetchedPList and onDestroy rely on onCreate having run first.
	 */
	NotificationsClient nc;
	boolean finishedCreate = false;
	/**
	 * True only between onResume and onPause.
	 */
	boolean foreground = false;
	Authenticate mAuthPlugin;
	/**
	 * Starts at NotTried; showCustomAuthentication moves it to TriedPopupCredentials before asking
	 * for credentials.
	 */
	AuthState authState = AuthState.NotTried;

	private ProgressDialog spinnerDialog;
	private AlertDialog httpAuthDialog;
	private HttpAuthHandler httpAuthHandler;
	private final CredentialsHandler credentialsHandler = new CredentialsHandler(this);
	/**
	 * iOExceptionDuringDownload posts its text here under the key "warning" instead of showing it
	 * directly.
	 */
	private final WarningHandler warningHandler = new WarningHandler(this);
	// SharedPreferences keeps its listeners weakly, so this field holds it.
	private final PreferenceChangeListener preferenceChangeListener = new PreferenceChangeListener(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Cordova's setup runs first; launchUrl is then read by loadUrl below.
		super.onCreate(savedInstanceState);
		// The Authenticate plugin takes CookieSyncManager.getInstance(), which needs this first.
		CookieSyncManager.createInstance(this);
		Prefs.create(this);
		Prefs.get().registerOnSharedPreferenceChangeListener(preferenceChangeListener);
		DataWedge.loadDataWedgeProfile(this);
		ClientConnectionWrapper.get().setContext(this);

		// loadUrl creates appView when it does not exist yet, so the engine lookup must come after
		// it.
		loadUrl(launchUrl);
		// The cast assumes the system web view engine; ShellWebViewClient extends
		// SystemWebViewClient, so Cordova's own handling still runs through its super calls.
		SystemWebViewEngine engine = (SystemWebViewEngine) appView.getEngine();
		((SystemWebView) engine.getView()).setWebViewClient(new ShellWebViewClient(engine));

		// A bare hotspot in the corner for the secret menu.
		ImageView secretMenu = new ImageView(this);
		SMenuListener sMenuListener = new SMenuListener(this, secretMenu);
		secretMenu.setOnClickListener(sMenuListener);
		secretMenu.setOnLongClickListener(sMenuListener);
		// The layout size is in pixels, not density-independent units; addContentView lays the
		// hotspot over the web view.
		addContentView(secretMenu, new ViewGroup.LayoutParams(48, 48));

		nc = new NotificationsClient(this, new AppCacheObserver(this));
		try {
			// A failed connect is only logged; nc stays set, so later calls still go to this
			// client.
			nc.connect();
		} catch (MDesignServiceException e) {
			CTLog.getInstance().log("shell", 40000, "Failed to connect to service: " + e.getMessage());
		}
	}

	/**
	 * Runs once, after the service connection: the loading page, then the settings plist.
	 */
	void finishCreate() {
		finishedCreate = true;
		// The flag is set before the load is posted to the UI thread.
		runOnUiThread(new StartLoadRunnable(this));
	}

	void setAuthState(AuthState authState) {
		this.authState = authState;
	}

	public void spinnerStart(String title, String message) {
		// Closing any earlier spinner first keeps at most one tracked in spinnerDialog.
		spinnerStop();
		// Indeterminate, and the user can cancel it.
		spinnerDialog = ProgressDialog.show(this, title, message, true, true);
	}

	public void spinnerStop() {
		if (spinnerDialog != null && spinnerDialog.isShowing()) {
			spinnerDialog.dismiss();
		}
		// Cleared even when the dialog was already dismissed some other way.
		spinnerDialog = null;
	}

	public void fetchedPList(Boolean fetched) {
		// The spinner closes on either outcome; a failed fetch stops the start-up here.
		spinnerStop();
		if (!fetched) {
			return;
		}
		new DownloadNotificationSettingsTask(new DownloadNotificationSettingsObserver() {
			public void fetchedNotificationSettings(String notificationsString) {
				try {
					// The notifications text is trimmed before use; the second argument is always
					// null here.
					nc.configure(notificationsString.trim(), null);
				} catch (MDesignServiceException e) {
					CTLog.getInstance().log("shell", 40000, "Failed to configure notifications: " + e.getMessage());
				}
			}
		}).execute();
		// Passes true while the device is not provisioned, including when the key has never been
		// saved.
		nc.startAppCache(!Prefs.get().getBoolean("isProvisioned", false));
		// The settings task runs asynchronously, so this load can start before nc.configure has
		// run.
		loadUrl(Utils.constructURL(false, this));
	}

	public void iOExceptionDuringDownload(IOException e) {
		Message msg = warningHandler.obtainMessage();
		Bundle b = new Bundle();
		b.putString("warning", "Could not connect to the mDesign server: " + e.getMessage());
		msg.setData(b);
		warningHandler.sendMessage(msg);
	}

	public void setAuthenticatePlugin(Authenticate plugin) {
		mAuthPlugin = plugin;
	}

	public void showCustomAuthentication(int type) {
		setAuthState(AuthState.TriedPopupCredentials);
		credentialsHandler.sendEmptyMessage(type);
	}

	public void cancelHttpHandlerAuthDialog() {
		if (httpAuthDialog != null && httpAuthDialog.isShowing()) {
			httpAuthDialog.dismiss();
			// httpAuthHandler is set together with the dialog, so the pending request is cancelled
			// whenever a showing dialog is dismissed.
			httpAuthHandler.cancel();
		}
		httpAuthDialog = null;
	}

	void promptToQuit() {
		new AlertDialog.Builder(this)
			.setMessage("Settings have changed, please restart the app to continue.")
			.setPositiveButton("Quit", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Ends only this activity.
					finish();
				}
			})
			.setNegativeButton("Later", new DismissListener(this))
			.show();
	}

	@Override
	protected void onResume() {
		super.onResume();
		foreground = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		foreground = false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Other request codes and cancelled results go to Cordova, which passes them on to its
		// plugins.
		if (requestCode != Authenticate.REQUEST_CODE || resultCode != RESULT_OK) {
			super.onActivityResult(requestCode, resultCode, intent);
			return;
		}
		// Credentials from the external viewer's ctauth:// link go on as the credentials dialog's Ok does.
		if (intent.hasExtra("savePassword")) {
			// The stored flag is the viewer's choice; true is used only when the extra is not a
			// boolean.
			Prefs.get().edit().putBoolean("canSavePassword", intent.getBooleanExtra("savePassword", true)).commit();
		}
		// Uses the plugin handed over by setAuthenticatePlugin, otherwise the one the plugin
		// manager knows as "Authenticate".
		Authenticate auth = mAuthPlugin != null ? mAuthPlugin : (Authenticate) appView.getPluginManager().getPlugin("Authenticate");
		auth.gotCredentialsFromUser(intent.getStringExtra("username"), intent.getStringExtra("password"));
	}

	@Override
	public void onDestroy() {
		// Unregistered before disconnecting, so the shared preferences stop calling back into a
		// destroyed activity.
		Prefs.get().unregisterOnSharedPreferenceChangeListener(preferenceChangeListener);
		nc.disconnect();
		super.onDestroy();
	}

	/**
	 * Serves files of the current app cache, opens links to other hosts in the external viewer when
	 * that setting is on and asks for HTTP credentials for the server's pages.
	 */
	class ShellWebViewClient extends SystemWebViewClient {
		ShellWebViewClient(SystemWebViewEngine engine) {
			super(engine);
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
			String url = request.getUrl().toString();
			// A non-null stream means the URL is in the current app cache; otherwise the request
			// loads normally.
			InputStream cached = AppCache.find(url);
			if (cached != null) {
				// The type comes from the URL's extension: ".../index.html" gives "html" and so
				// "text/html". An unknown extension gives a null type, and every cached file is
				// declared UTF-8.
				String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url));
				return new WebResourceResponse(mime, "UTF-8", cached);
			}
			return super.shouldInterceptRequest(view, request);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (Prefs.get().getBoolean("useExternalBrowserCheck", false) && !Prefs.getHost().equals(Uri.parse(url).getHost())) {
				// The viewer's result comes back with Authenticate.REQUEST_CODE, which
				// onActivityResult treats as credentials.
				startActivityForResult(new Intent(MDesignShellActivity.this, MDesignShellExternalWebViewer.class).putExtra("url", url), Authenticate.REQUEST_CODE);
				return true;
			}
			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onReceivedHttpAuthRequest(WebView view, final HttpAuthHandler handler, String host, String realm) {
			View dialogView = LayoutInflater.from(MDesignShellActivity.this).inflate(R.layout.login_dialog, null);
			final EditText username = (EditText) dialogView.findViewById(R.id.loginUserName);
			final EditText password = (EditText) dialogView.findViewById(R.id.loginPassword);
			// The saved username is filled in; the password field starts empty.
			username.setText(Prefs.getUsername());
			// Kept so cancelHttpHandlerAuthDialog can cancel this request along with the dialog.
			httpAuthHandler = handler;
			httpAuthDialog = new AlertDialog.Builder(MDesignShellActivity.this)
				.setTitle(R.string.alert_requestlogin_title)
				.setMessage(getString(R.string.alert_requestlogin_domain) + host)
				.setView(dialogView)
				.setPositiveButton(R.string.alert_requestlogin_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The typed credentials go only to this request; nothing is saved to
						// preferences.
						handler.proceed(username.getText().toString(), password.getText().toString());
					}
				})
				.setNegativeButton(R.string.alert_requestlogin_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						handler.cancel();
					}
				})
				.show();
		}
	}
}
