/*
 * Shows either a supplied HTML string or a URL in an in-app browser used for a login flow, with a
 * toolbar of stop, reload, back, forward, close and open-elsewhere buttons. onCreate reads the
 * launching intent's extras and wires a WebViewClient. Its page-start and page-finish callbacks
 * swap the stop and reload buttons and start or stop a background thread that pulses the spinner's
 * alpha through handler. A ctauth: navigation passes the query's username and password to
 * ArrowUtils.doArrowLogin and sets doLogin, so onStop skips the ArrowUtils.cancelLogin call it
 * makes on every other stop. URLs ending in pdf are not loaded; DownloadTask saves them into the
 * external cache and hands the file to a PDF viewer.
 */
package com.syvonix.dwblive;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.HttpAuthHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.syvonix.utils.ArrowUtils;
import com.syvonix.utils.CTLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class MDesignShellArrowLoginActivity extends Activity
{
	/**
	 * Shared with DownloadTask, which shows it in onPreExecute, feeds it percentages and dismisses
	 * it in onPostExecute; cancelling the dialog cancels the download.
	 */
	ProgressDialog mProgressDialog;
	/**
	 * Pulsed by the fader thread through handler while a page loads, and reset to full opacity
	 * when loading ends.
	 */
	ImageView spinner;
	private AlertDialog mAuthAlert;
	/**
	 * Set just before finish() when a ctauth: URL has handed credentials over, so the onStop that
	 * follows does not cancel the login; it stays false on every other exit.
	 */
	protected boolean doLogin;

	/**
	 * Called from onReceivedHttpAuthRequest. OK passes the typed username and password to
	 * handler.proceed, and Cancel calls handler.cancel, so the WebView either retries or abandons
	 * the request that asked for HTTP authentication.
	 */
	final void showAuthenticationForHttpHandler(final HttpAuthHandler handler, String host, String realm)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.alert_requestlogin_title);
		builder.setMessage(getString(R.string.alert_requestlogin_domain) + host);

		LayoutInflater inflater = LayoutInflater.from(this);
		View dialogView = inflater.inflate(R.layout.login_dialog, null);

		final EditText usernameField = (EditText) dialogView.findViewById(R.id.loginUserName);
		usernameField.setImeOptions(EditorInfo.IME_ACTION_DONE);

		final EditText passwordField = (EditText) dialogView.findViewById(R.id.loginPassword);
		passwordField.setImeOptions(EditorInfo.IME_ACTION_DONE);

		builder.setView(dialogView);

		builder.setPositiveButton(R.string.alert_requestlogin_ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				String username = usernameField.getText().toString();
				String password = passwordField.getText().toString();

				handler.proceed(username, password);
			}
		});

		builder.setNegativeButton(R.string.alert_requestlogin_cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				handler.cancel();
			}
		});

		mAuthAlert = builder.create();
		mAuthAlert.show();
	}

	/**
	 * Expects extras: either page, an HTML string loaded against base, or url. appUrl and appKey
	 * are used only for the ctauth: login, portrait locks the orientation, and hideButtons removes
	 * the toolbar.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.external_browser);

		CTLog.getInstance().log("shell", 0, "Creating External Browser");

		doLogin = false;

		Bundle extras = getIntent().getExtras();
		String url = extras.getString("url");
		String page = extras.getString("page");
		String base = extras.getString("base");
		final String appUrl = extras.getString("appUrl");
		final String appKey = extras.getString("appKey");
		boolean portrait = extras.getBoolean("portrait");
		boolean hideButtons = extras.getBoolean("hideButtons");

		setRequestedOrientation(portrait ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
			: ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

		CTLog.getInstance().log("shell", 20000, "BrowserPortraitOnly: " + portrait);

		if (page != null)
		{
			CTLog.getInstance().log("shell", 0, "Loading data");
		}
		else
		{
			CTLog.getInstance().log("shell", 0, "Browsing to: " + url);
		}

		final RelativeLayout layout = (RelativeLayout) findViewById(R.id.externalBrowserToolbar);
		final WebView webView = (WebView) findViewById(R.id.externalBrowserWebview);
		final Button stopButton = (Button) findViewById(R.id.externalBrowserStop);
		final Button reloadButton = (Button) findViewById(R.id.externalBrowserReload);
		final Button backButton = (Button) findViewById(R.id.externalBrowserBack);
		final Button forwardButton = (Button) findViewById(R.id.externalBrowserForward);
		Button closeButton = (Button) findViewById(R.id.externalBrowserClose);
		Button openButton = (Button) findViewById(R.id.externalbrowserOpen);
		spinner = (ImageView) findViewById(R.id.spinner);

		// Built here but shown only if the PDF branch below starts a DownloadTask; it stays
		// indeterminate until the first progress update arrives.
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage("Downloading...");
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setCancelable(true);

		if (hideButtons)
		{
			layout.setVisibility(View.GONE);
		}
		else
		{
			layout.setVisibility(View.VISIBLE);
		}

		webView.setWebViewClient(new WebViewClient()
		{
			@Override
			public void onPageFinished(WebView view, String url)
			{
				stopButton.setVisibility(View.GONE);
				reloadButton.setVisibility(View.VISIBLE);
				// Back and forward are enabled from the history only here, so they reflect the
				// page that just finished.
				backButton.setEnabled(webView.canGoBack());
				forwardButton.setEnabled(webView.canGoForward());
				stopFader();
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				stopButton.setVisibility(View.VISIBLE);
				reloadButton.setVisibility(View.GONE);
				startFader();

			}

			// Returning true keeps the WebView from loading the ctauth: URL itself; any other URL
			// returns false and loads in place.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				Uri uri = Uri.parse(url);
				// The login page hands the entered credentials back through a ctauth: URL
				if (uri.getScheme().equalsIgnoreCase("ctauth"))
				{
					String username = uri.getQueryParameter("username");
					String password = uri.getQueryParameter("password");
					uri.getQueryParameter("savePassword");

					ArrowUtils.doArrowLogin(username, password, appUrl, appKey, MDesignShellArrowLoginActivity.this);
					doLogin = true;
					// finish() leads to onStop, which checks doLogin, so the flag has to be set
					// first.
					finish();
					return true;
				}

				CTLog.getInstance().log("shell", 20000, "CTBrowse to: " + url);
				return false;
			}

			@Override
			public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm)
			{
				showAuthenticationForHttpHandler(handler, host, realm);
			}
		});

		reloadButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				webView.reload();
			}
		});

		stopButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				webView.stopLoading();
			}
		});

		backButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				webView.goBack();
			}
		});

		forwardButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				webView.goForward();
			}
		});

		closeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				finish();
			}
		});

		openButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				String openUrl = webView.getUrl();
				// The URL is null before any page has loaded, as in the PDF path, where the
				// WebView never navigates.
				if (openUrl != null && !openUrl.isEmpty())
				{
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(openUrl));
					startActivity(i);
				}
			}
		});


		// These settings are applied before any load below, so the first page already has
		// JavaScript and storage.
		WebSettings webSettings = webView.getSettings();
		webSettings.setDomStorageEnabled(true);
		webSettings.setDatabaseEnabled(true);
		webSettings.setJavaScriptEnabled(true);

		// page wins over url when both are given, and base lets relative links inside the HTML
		// resolve.
		if (page != null)
		{
			webView.loadDataWithBaseURL(base, page, "text/html", "utf-8", null);
		}
		else if (url.toLowerCase().endsWith("pdf")){
			final DownloadTask downloadTask = new DownloadTask(this, this);
			downloadTask.execute(url);

			// Cancelling the cancelable progress dialog cancels the task, which ends its read loop
			// and releases the wake lock in onCancelled.
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					downloadTask.cancel(true);
				}
			});

		}
		else {

			webView.loadUrl(url);
		}
	}

	/**
	 * Only the CANCELLED_ZUMO_LOGIN action closes the screen with a toast; any other action just
	 * replaces the stored intent.
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		setIntent(intent);

		if (intent.getAction().equals("com.syvonix.dwblive.CANCELLED_ZUMO_LOGIN"))
		{
			Toast.makeText(this, R.string.cancelled_arrow_reauth, Toast.LENGTH_LONG).show();
			finish();
		}

		CTLog.getInstance().log("shell", 0, "onNewIntent");
	}

	/**
	 * Leaving the screen without a ctauth: hand-off, for example through the close button or the
	 * back key, cancels the pending login.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		if (!doLogin)
		{
			ArrowUtils.cancelLogin(this);
		}
	}

	@Override
	protected void onDestroy()
	{
		// A page still loading never finishes now: its spinner thread stops with the screen.
		stopFader();
		super.onDestroy();
	}

	/**
	 * threadRunning keeps stopFader from interrupting a thread that was never started; threadStop
	 * is the loop flag that the fader thread polls.
	 */
	private boolean threadRunning;
	protected boolean threadStop;
	private Thread threader;

	/**
	 * Alpha moves by 0.04 every 10 ms, so fading from 1 down to 0 takes about 25 steps, roughly a
	 * quarter second, and then it climbs back the same way.
	 */
	protected void startFader()
	{
		threadRunning = true;
		threadStop = false;
		threader = new Thread(new Runnable()
		{
			public void run()
			{
				Thread.currentThread().setName("ExternalBrowserFader");
				boolean direction = true;
				float alpha = 1;
				// Each pass posts the current alpha instead of touching the view, because only the
				// UI thread may change it.
				while (!threadStop)
				{
					Message msg = handler.obtainMessage();
					Bundle b = new Bundle();
					b.putFloat("alpha", alpha);
					msg.setData(b);
					msg.setTarget(handler);
					msg.sendToTarget();

					if (direction)
					{
						alpha -= 0.04;
						if (alpha <= 0)
						{
							direction = false;
						}
					}
					else
					{
						alpha += 0.04;
						if (alpha >= 1)
						{
							direction = true;
						}
					}
					try
					{
						Thread.sleep(10);
					}
					catch (InterruptedException e)
					{
						// stopFader's interrupt lands here while the thread sleeps, which ends the
						// loop without waiting for the next check of threadStop.
						break;
					}

				}
				// A last message restores full opacity so the spinner is not left half faded.
				Message msg = handler.obtainMessage();
				Bundle b = new Bundle();
				b.putFloat("alpha", 1);
				msg.setData(b);
				msg.setTarget(handler);
				msg.sendToTarget();
			}
		});
		threader.start();
	}

	/**
	 * Can be called when no fader is running, as from onDestroy or a repeated onPageFinished; it
	 * then only resets the spinner's alpha.
	 */
	protected void stopFader()
	{
		if (threadRunning)
		{
			threadStop = true;
			threadRunning = false;
			threader.interrupt();
		}
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
			spinner.setAlpha(1);
	}

	/**
	 * Created together with the activity on the main thread, so its messages are handled on the UI
	 * thread, where spinner may be changed.
	 */
	final Handler handler = new Handler()
	{
		@Override
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		public void handleMessage(Message msg)
		{
			float alpha = msg.getData().getFloat("alpha");
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				spinner.setAlpha(alpha);
		}
	};

	/**
	 * A null result means the file was saved in full or the task was cancelled; a non-null string
	 * is an error text shown in a toast.
	 */
	static class DownloadTask extends AsyncTask<String, Integer, String> {
		private final MDesignShellArrowLoginActivity activity;
		private Context context;
		private PowerManager.WakeLock mWakeLock;

		public DownloadTask(MDesignShellArrowLoginActivity activity, Context context) {
			this.activity = activity;
			this.context = context;
		}

		@Override
		protected String doInBackground(String... sUrl) {
			InputStream input = null;
			OutputStream output = null;
			HttpURLConnection connection = null;
			try {
				URL url = new URL(sUrl[0]);
				connection = (HttpURLConnection) url.openConnection();

				connection.connect();

				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return "Server returned HTTP " + connection.getResponseCode()
							+ " " + connection.getResponseMessage();
				}

				// The length is -1 when the server sends none; then no progress is published and
				// the dialog stays indeterminate.
				int fileLength = connection.getContentLength();
				input = connection.getInputStream();

				File folder = context.getExternalCacheDir();
				// The file name is fixed, so each download overwrites the previous temp.pdf, and
				// onPostExecute rebuilds the same path to open it.
				File file = new File(folder.getAbsoluteFile() + "/temp.pdf");
				output = new FileOutputStream(file);

				byte data[] = new byte[4096];
				long total = 0;
				int count;
				while ((count = input.read(data)) != -1) {
					if (isCancelled()) {
						input.close();
						return null;
					}
					total += count;
					// total is a long, so the multiplication does not overflow; for example, 50000
					// of 200000 bytes gives 25.
					if (fileLength > 0)
						publishProgress((int) (total * 100 / fileLength));
					output.write(data, 0, count);
				}
			} catch (Exception e) {
				// Any failure, including a missing external cache directory, becomes the returned
				// message.
				return e.toString();
			} finally {
				try {
					if (output != null)
						output.close();
					if (input != null)
						input.close();
				} catch (IOException ignored) {
				}

				if (connection != null){
					connection.disconnect();
				}
			}
			return null;
		}

		/**
		 * AsyncTask does not call this after a cancel; it calls onCancelled instead, so the wake
		 * lock is released in exactly one of the two.
		 */
		@Override
		protected void onPostExecute(String result) {
			mWakeLock.release();
			activity.mProgressDialog.dismiss();
			if (result != null) {
				Toast.makeText(context, "Download error: " + result, Toast.LENGTH_LONG).show();
				return;
			}

			File folder = context.getExternalCacheDir();
			File file = new File(folder.getAbsolutePath() + "/temp.pdf");
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// A file: Uri pointing at the cached copy, opened by whatever app handles
			// application/pdf.
			Uri target = Uri.fromFile(file);
			intent.setDataAndType(target, "application/pdf");
			activity.startActivity(intent);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			mWakeLock.release();
		}

		/**
		 * Runs on the UI thread before doInBackground. The partial wake lock keeps the CPU running
		 * during the download even if the screen turns off.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
			mWakeLock.acquire();
			activity.mProgressDialog.show();
		}

		/**
		 * The first update switches the dialog from indeterminate to a 0 to 100 bar.
		 */
		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			activity.mProgressDialog.setIndeterminate(false);
			activity.mProgressDialog.setMax(100);
			activity.mProgressDialog.setProgress(progress[0]);
		}
	}

}
