/*
 * Hosts a WebView screen that either renders HTML passed in the launching intent or browses to a
 * URL, with a toolbar whose stop, reload, back and forward buttons follow page loading. A
 * WebViewClient drives that toolbar and starts or stops a background fader thread, which pulses
 * the spinner's alpha by posting messages to the handler on the UI thread; threadStop,
 * threadRunning and threader are the state the two sides share. Links with the ctauth scheme are
 * intercepted: their username and password go back as the activity result and the screen finishes.
 * URLs ending in pdf bypass the WebView, and DownloadTask saves them to temp.pdf in the external
 * cache dir under a progress dialog and wake lock, then asks another app to view the file.
 */
package com.syvonix.dwblive;

import android.annotation.SuppressLint;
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
import android.view.View.OnClickListener;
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

import com.syvonix.utils.CTLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * An activity displaying a basic WebView. Used for either loading a URL or showing
 * supplied HTML content; PDF URLs are downloaded and handed to an external viewer.
 */
public class MDesignShellExternalWebViewer extends Activity {
    /**
     * Holds the last HTTP authentication dialog built by showAuthenticationForHttpHandler; each
     * new request replaces the reference.
     */
    private AlertDialog mAuthAlert;

    // Applies the alpha sent by the fader thread; setAlpha needs API 11.
    @SuppressLint("HandlerLeak")
    final Handler handler = new Handler() {
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public void handleMessage(Message msg) {
            // The fader thread always stores the value under the "alpha" key, from 1.0 down to
            // about 0 and back.
            float alpha = msg.getData().getFloat("alpha");
            // On older devices the message is dropped and the spinner keeps its layout opacity.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                spinner.setAlpha(alpha);
            }
        }
    };
    /**
     * Spinner image view.
     */
    ImageView spinner;

    /**
     * Whether the spinner thread is running or not.
     */
    private boolean threadRunning;

    /**
     * Set by stopFader to make the spinner thread stop itself.
     */
    protected boolean threadStop;

    /**
     * Our spinner thread.
     */
    private Thread threader;

    /**
     * Progress dialog
     */
    ProgressDialog mProgressDialog;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.external_browser);

        CTLog.getInstance().log("shell", 0, "Creating External Browser");

        // Callers must supply extras with either page (HTML, with optional base) or url; when page
        // is null, url is used without a null check below.
        Bundle extras = getIntent().getExtras();

        String url = extras.getString("url");
        final String page = extras.getString("page");
        final String base = extras.getString("base");
        // Bundle.getBoolean yields false when the key is absent, so both flags default to a
        // rotating screen with a visible toolbar.
        boolean portrait = extras.getBoolean("portrait");
        boolean hideButtons = extras.getBoolean("hideButtons");
        // Control force portrait only mode if set.
        setRequestedOrientation(portrait ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        CTLog.getInstance().log("shell", 20000, "BrowserPortraitOnly: " + portrait);

        if (page != null) {
            // We have content to load instead.
            CTLog.getInstance().log("shell", 0, "Loading data");
        } else {
            CTLog.getInstance().log("shell", 0, "Browsing to: " + url);
        }

        RelativeLayout toolbar = (RelativeLayout) findViewById(R.id.externalBrowserToolbar);
        final WebView webView = (WebView) findViewById(R.id.externalBrowserWebview);
        final Button stopButton = (Button) findViewById(R.id.externalBrowserStop);
        final Button reloadButton = (Button) findViewById(R.id.externalBrowserReload);
        final Button backButton = (Button) findViewById(R.id.externalBrowserBack);
        final Button forwardButton = (Button) findViewById(R.id.externalBrowserForward);
        Button closeButton = (Button) findViewById(R.id.externalBrowserClose);
        Button openButton = (Button) findViewById(R.id.externalbrowserOpen);
        spinner = (ImageView) findViewById(R.id.spinner);
        // Built once here and shared with DownloadTask, which shows, updates and dismisses it; it
        // stays indeterminate until a content length is known. Being cancelable lets the back key
        // cancel it, which the listener set below turns into a task cancel.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage("Downloading...");
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setCancelable(true);

        // Only the toolbar is hidden; the buttons are still wired up below.
        if (hideButtons) {
            toolbar.setVisibility(View.GONE);
        } else {
            toolbar.setVisibility(View.VISIBLE);
        }

        // Keeps the toolbar and spinner in step with page loading.
        webView.setWebViewClient(new WebViewClient() {
            // Swaps stop for reload and refreshes back and forward from the WebView history, so
            // the buttons reflect the page just loaded.
            public void onPageFinished(WebView view, String address) {
                stopButton.setVisibility(View.GONE);
                reloadButton.setVisibility(View.VISIBLE);
                backButton.setEnabled(webView.canGoBack());
                forwardButton.setEnabled(webView.canGoForward());
                stopFader();
            }

            // Each page start launches a fresh fader thread through startFader.
            public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
                stopButton.setVisibility(View.VISIBLE);
                reloadButton.setVisibility(View.GONE);
                startFader();
            }

            // Called when we get a request from a page to authenticate using HTTP Basic Auth.
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler,
            final String host, final String realm) {
                // The handler must later be proceeded or cancelled, which the dialog's two buttons
                // do.
                showAuthenticationForHttpHandler(handler, host, realm);
            }

            /* Custom URL handling */
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                final Uri uri = Uri.parse(url);

                // False lets the WebView load the URL itself.
                boolean retVal = false;

                // Resource request from ctauth://?username=<user>&password=<pass>[&savePassword=true/false]
                if (uri.getScheme().equalsIgnoreCase("ctauth")) {
                    /* extract username and password */
                    String username = uri.getQueryParameter("username");
                    String password = uri.getQueryParameter("password");
                    String savePasswordOpt = uri.getQueryParameter("savePassword");

                    // Build new return.
                    Bundle extras = new Bundle();
                    extras.putString("username", username);
                    extras.putString("password", password);

                    // The savePassword flag is added only when non-empty, so the receiver can tell
                    // an absent option from false; Boolean.parseBoolean gives true only for "true"
                    // in any case, so "yes" becomes false.
                    if (null != savePasswordOpt && !savePasswordOpt.isEmpty()) {
                        // We have a save password preference supplied.
                        extras.putBoolean("savePassword", Boolean.parseBoolean(savePasswordOpt));
                    }

                    // Create the intent to return to.
                    Intent intent = new Intent(MDesignShellExternalWebViewer.this,
                            MDesignShellActivity.class);
                    // setResult does not start MDesignShellActivity; the intent only carries the
                    // extras back to whoever started this screen for a result.
                    intent.putExtras(extras);

                    // Set successful return state.
                    MDesignShellExternalWebViewer.this.setResult(RESULT_OK, intent);
                    MDesignShellExternalWebViewer.this.finish();
                    // True stops the WebView from trying to load the ctauth URL.
                    retVal = true;
                } else {
                    // Every other URL is only logged and then loaded by the WebView.
                    CTLog.getInstance().log("shell", 20000,
                            "CTBrowse to: " + url);
                }

                return retVal;
            }
        });

        // Setup buttons.
        reloadButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                webView.reload();
            }
        });

        stopButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                webView.stopLoading();
            }
        });

        backButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                webView.goBack();
            }
        });

        forwardButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                webView.goForward();
            }
        });

        closeButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        openButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Hands the current page to another app by ACTION_VIEW; nothing happens while the
                // WebView has no URL.
                String url = webView.getUrl();
                if (null != url && !url.isEmpty()) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(browserIntent);
                }
            }
        });

        // Settings are applied before either load below, so the first page already gets DOM
        // storage, databases and JavaScript.
        WebSettings settings = webView.getSettings();
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setJavaScriptEnabled(true);
        if (page != null) {
            // base resolves relative links in the supplied HTML; the null history URL leaves no
            // extra entry for it.
            webView.loadDataWithBaseURL(base, page, "text/html", "utf-8", null);
        } else {
            // Load pdf documents with downloader and viewer.
            if (url.toLowerCase().endsWith("pdf")) {
                final DownloadTask downloadTask = new DownloadTask(this);
                downloadTask.execute(url);

                // execute already ran onPreExecute and showed the dialog, but the listener is in
                // place before the UI thread can process a back key; cancel(true) interrupts the
                // worker, which also checks isCancelled after each chunk.
                mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        downloadTask.cancel(true);
                    }
                });
            } else {
                webView.loadUrl(url);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // A page still loading never finishes now: its spinner thread stops with the screen.
        stopFader();
        super.onDestroy();
    }

    // Popup an authentication dialog, called via external web viewers when required.
    public void showAuthenticationForHttpHandler(final HttpAuthHandler handler,
            final String host, final String realm) {
        // The host name is appended to the message so the user sees which site is asking.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.alert_requestlogin_title);
        builder.setMessage(getString(R.string.alert_requestlogin_domain) + host);

        // Set up the layout of the dialog.
        final View dialogView = LayoutInflater.from(this).inflate(R.layout.login_dialog, null);
        final EditText username = (EditText) dialogView.findViewById(R.id.loginUserName);
        username.setImeOptions(EditorInfo.IME_ACTION_DONE);
        final EditText password = (EditText) dialogView.findViewById(R.id.loginPassword);
        password.setImeOptions(EditorInfo.IME_ACTION_DONE);
        builder.setView(dialogView);

        builder.setPositiveButton(R.string.alert_requestlogin_ok,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // Send username and password to web site.
                        final String userName = username.getText().toString();
                        final String userPassword = password.getText().toString();

                        // Sends the typed credentials to the WebView, which retries the request
                        // with them.
                        handler.proceed(userName, userPassword);
                    }
                });
        builder.setNegativeButton(R.string.alert_requestlogin_cancel,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // Cancelling makes the WebView give up on the protected resource.
                        handler.cancel();
                    }
                });
        mAuthAlert = builder.create();
        mAuthAlert.show();
    }

    // Spinner functionality.
    @SuppressLint("NewApi")
    protected void startFader() {
        // threadStop is cleared before the thread starts so the new loop runs; threadRunning lets
        // stopFader know there is a thread to stop.
        threadRunning = true;
        threadStop = false;

        threader = new Thread(new Runnable() {
            @Override
            public void run() {
                Thread.currentThread().setName("ExternalBrowserFader");

                // Trace: fade starts at 1.0 and drops by 0.04 every 10 ms, reaching 0 after about
                // 25 steps, then climbs back, so one full pulse takes roughly half a second; the
                // value sent may pass 0 or 1 by less than one step before the direction flips.
                boolean down = true;
                float fade = 1.0f;

                while (!threadStop) {
                    Message msg = handler.obtainMessage();
                    Bundle b = new Bundle();
                    b.putFloat("alpha", fade);
                    msg.setData(b);
                    msg.setTarget(handler);
                    // The handler was created on the UI thread, so the alpha is applied there and
                    // not on this worker thread.
                    msg.sendToTarget();

                    if (down) {
                        // Fade.
                        fade -= 0.04;
                        if (fade <= 0) {
                            down = false;
                        }
                    } else {
                        // Fade.
                        fade += 0.04;
                        if (fade >= 1) {
                            down = true;
                        }
                    }

                    // Sleep for ten milliseconds
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        // stopFader interrupts the thread, so it ends at once instead of waiting
                        // out the sleep and the next flag check.
                        break;
                    }
                }

                // After the loop a last message restores full opacity, so the spinner is never
                // left half faded.
                Message msg = handler.obtainMessage();
                Bundle b = new Bundle();
                b.putFloat("alpha", 1.0f);
                msg.setData(b);
                msg.setTarget(handler);
                msg.sendToTarget();
            }
        });
        threader.start();
    }

    @SuppressLint("NewApi")
    protected void stopFader() {
        // threadRunning guards the interrupt, so calling this before any page started, as
        // onDestroy may, does not touch a thread that was never created.
        if (threadRunning) {
            threadStop = true;
            threadRunning = false;
            threader.interrupt();
        }
        // Resets the alpha at once on API 13 and up, without waiting for the thread's final
        // message.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            spinner.setAlpha(1);
        }
    }

    // Downloads a PDF to the external cache and opens it in a viewer.
    private class DownloadTask extends AsyncTask<String, Integer, String> {

        /**
         * The activity passed at construction, used for the power service, the cache dir and the
         * toast.
         */
        private Context context;
        /**
         * Acquired in onPreExecute and released in onPostExecute or onCancelled, whichever ends
         * the task.
         */
        private PowerManager.WakeLock mWakeLock;

        public DownloadTask(Context context) {
            this.context = context;
        }

        @Override
        protected String doInBackground(String... sURL) {
            // Returns null on success or cancel and an error text otherwise; onPostExecute treats
            // null as success.
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            try {
                URL url = new URL(sURL[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // For example, a missing file yields "Server returned HTTP 404 Not Found",
                    // which ends up in the toast.
                    return "Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage();
                }

                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();

                // download the file
                input = connection.getInputStream();
                final File rootFolder = context.getExternalCacheDir();
                // The fixed name means each download overwrites the last; onPostExecute rebuilds
                // the same path to open it.
                final File pdf = new File(rootFolder.getAbsoluteFile() + "/" + "temp.pdf");

                output = new FileOutputStream(pdf);

                // The file is copied in 4096-byte chunks, and cancellation is checked once per
                // chunk.
                byte data[] = new byte[4096];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    // allow canceling with back button
                    if (isCancelled()) {
                        input.close();
                        return null;
                    }
                    // total is a long so total * 100 cannot overflow on large files; with
                    // fileLength 200000 and total 50000 the progress is 50000 * 100 / 200000 = 25.
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0) {
                        // only if total length is known
                        publishProgress((int) (total * 100 / fileLength));
                    }
                    output.write(data, 0, count);
                }
            } catch (Exception e) {
                // Any failure, from a bad URL to a write error, becomes the result text shown in
                // the toast.
                return e.toString();
            } finally {
                // Close errors are ignored so the connection below is still disconnected.
                try {
                    if (output != null) {
                        output.close();
                    }
                    if (input != null) {
                        input.close();
                    }
                } catch (IOException ignored) {
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
            // Null reports success, so onPostExecute opens the file.
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // take CPU lock to prevent CPU from going off if the user
            // presses the power button during download
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running while the screen is off; the tag is the
            // class name.
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            mWakeLock.acquire();
            // Runs on the UI thread before the background work, so the dialog is up before any
            // bytes arrive.
            mProgressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            // if we get here, length is known, now set indeterminate to false
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setMax(100);
            mProgressDialog.setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            // Released only if still held, since releasing an unheld wake lock throws.
            if (mWakeLock != null && mWakeLock.isHeld()) {
                mWakeLock.release();
            }
            mProgressDialog.dismiss();
            // On any error the user sees the toast and no viewer is opened.
            if (result != null) {
                Toast.makeText(context, "Download error: " + result, Toast.LENGTH_LONG).show();
                return;
            }

            final File rootFolder = context.getExternalCacheDir();
            final File pdf = new File(rootFolder.getAbsolutePath() + "/" + "temp.pdf");
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The saved file is offered by a file URI with the PDF MIME type to whichever app
            // handles it.
            intent.setDataAndType(Uri.fromFile(pdf), "application/pdf");
            startActivity(intent);
        }

        @Override
        protected void onCancelled() {
            // AsyncTask calls this instead of onPostExecute after a cancel; the dialog was already
            // dismissed by the cancel that triggered it, so only the wake lock needs releasing.
            super.onCancelled();
            if (mWakeLock != null && mWakeLock.isHeld()) {
                mWakeLock.release();
            }
        }
    }
}
