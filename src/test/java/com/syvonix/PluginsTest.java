/*
 * Exercises the app's Cordova plugins inside a Robolectric-built shell activity. Each test calls
 * start() to get a running shell, invokes a plugin action through exec, and then checks the
 * PluginResult values or the intents and broadcasts the activity produced. Scanner round trips are
 * completed by driving the scanner activity's own form or back button and handing its result back
 * with receiveResult. Hardware scans are simulated as broadcasts that datawedgeScan delivers by
 * idling the main looper. The ButtonPreference test builds its row directly from the application
 * context, with no activity.
 */
package com.syvonix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.zxing.client.android.ScannerActivity;
import com.syvonix.dwblive.MDesignShellActivity;
import com.syvonix.stubs.AndroidHost;
import com.syvonix.utils.ButtonPreference;
import com.syvonix.utils.Files;
import com.syvonix.utils.Prefs;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class PluginsTest extends HostBase {

	/**
	 * Starts the host service first, then returns an activity that setup() has taken through
	 * create, start and resume.
	 */
	private MDesignShellActivity start() {
		AndroidHost.startService(app);
		return Robolectric.buildActivity(MDesignShellActivity.class).setup().get();
	}

	/**
	 * Reads a packaged asset in full so copied files can be compared with it byte for byte.
	 */
	private byte[] asset(String name) throws Exception {
		return IOUtils.toByteArray(app.getAssets().open(name));
	}

	/**
	 * Sends one simulated scan as the broadcast the plugin listens for, with source, data and
	 * label-type extras.
	 */
	private static void datawedgeScan(MDesignShellActivity activity, String data) {
		activity.sendBroadcast(new Intent("com.quamerex.mdesign.plugins.datawedge.receive")
				.putExtra("com.motorolasolutions.emdk.datawedge.source", "scanner")
				.putExtra("com.motorolasolutions.emdk.datawedge.data_string", data)
				.putExtra("com.motorolasolutions.emdk.datawedge.label_type", "LABEL-TYPE-EAN13"));
		// Broadcasts are dispatched on the main looper, so idling it runs the receiver before the
		// caller checks any results.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The page's scan starts the scanner bundled with the app (its stand-in), as the package manager resolves it. */
	private static ScannerActivity scanner(MDesignShellActivity activity, Intent scan) {
		// Resolves the intent the way the system would, considering only default-category
		// activities.
		ResolveInfo info = activity.getPackageManager().resolveActivity(scan, PackageManager.MATCH_DEFAULT_ONLY);
		// The intent must be pinned to this app's package and resolve to ScannerActivity; both are
		// joined into one string so a failure shows the whole pair.
		assertEquals(activity.getPackageName() + "|" + ScannerActivity.class.getName(), scan.getPackage() + "|" + info.activityInfo.name);
		// Builds the scanner from a copy of the intent with the resolved class set, so the
		// original intent can still be passed to receiveResult later.
		return Robolectric.buildActivity(ScannerActivity.class, new Intent(scan).setClassName(activity, info.activityInfo.name)).setup().get();
	}

	@Test
	public void barcodeScanThroughTheBundledScanner() throws Exception {
		MDesignShellActivity activity = start();
		// The returned list keeps filling after exec returns, so reading it after the scanner
		// replies yields the scan's result.
		List<PluginResult> ok = exec(activity, "BarcodeScanner", "scan", "[]");
		Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
		ScannerActivity typed = scanner(activity, scan);
		// The scanner's form is found by position: the content view's first child is the form,
		// whose child 0 is the text field and child 1 the submit button.
		ViewGroup form = (ViewGroup) ((ViewGroup) typed.findViewById(android.R.id.content)).getChildAt(0);
		((EditText) form.getChildAt(0)).setText("4006381333931");
		form.getChildAt(1).performClick();
		// Passes the scanner's result code and intent back to the shell as if the started activity
		// had finished.
		shadowOf(activity).receiveResult(scan, shadowOf(typed).getResultCode(), shadowOf(typed).getResultIntent());
		assertEquals("4006381333931", first(ok).getStrMessage());

		List<PluginResult> cancelled = exec(activity, "BarcodeScanner", "scan", "[]");
		scan = shadowOf(activity).getNextStartedActivityForResult().intent;
		ScannerActivity back = scanner(activity, scan);
		// Backing out is a cancel, yet the plugin answers OK with an empty message rather than an
		// error.
		back.onBackPressed();
		shadowOf(activity).receiveResult(scan, shadowOf(back).getResultCode(), shadowOf(back).getResultIntent());
		assertEquals(PluginResult.Status.OK.ordinal(), first(cancelled).getStatus());
		assertEquals("", first(cancelled).getStrMessage());
	}

	@Test
	public void barcodeEncode() throws Exception {
		MDesignShellActivity activity = start();
		exec(activity, "BarcodeScanner", "encode", "[{data:'hello'}]");
		Intent encode = shadowOf(activity).getNextStartedActivity();
		// The encode intent has to resolve to the bundled scanner activity.
		assertEquals(ScannerActivity.class.getName(), activity.getPackageManager().resolveActivity(encode, 0).activityInfo.name);
		assertEquals("TEXT_TYPE", encode.getStringExtra("ENCODE_TYPE"));
		assertEquals("hello", encode.getStringExtra("ENCODE_DATA"));
		// Neither an empty argument list nor an object without data may start anything; each call
		// must answer ERROR.
		for (String noData : new String[] { "[]", "[{type:'TEXT_TYPE'}]" }) {
			assertEquals(PluginResult.Status.ERROR.ordinal(), first(exec(activity, "BarcodeScanner", "encode", noData)).getStatus());
		}
		// Confirms that the two failing calls left no started activity behind.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void dataWedgeScanAndListen() throws Exception {
		MDesignShellActivity activity = start();
		exec(activity, "DataWedge", "scan", "[]");
		// The soft trigger is the most recent broadcast the app sent.
		Intent trigger = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
		assertEquals("com.motorolasolutions.emdk.datawedge.api.ACTION_SOFTSCANTRIGGER", trigger.getAction());
		assertEquals("TOGGLE_SCANNING", trigger.getStringExtra("com.motorolasolutions.emdk.datawedge.api.EXTRA_PARAMETER"));

		List<PluginResult> listen = exec(activity, "DataWedge", "listen", "[]");
		datawedgeScan(activity, "111");
		datawedgeScan(activity, "222");
		// One listen call gives three results, the initial one plus one per scan, each keeping the
		// page callback alive.
		assertEquals(3, listen.size());
		assertTrue(listen.get(0).getKeepCallback() && listen.get(2).getKeepCallback());
		// The last message is JSON built from the broadcast extras; here it comes from the second
		// scan, 222.
		JSONObject scan = new JSONObject(listen.get(2).getMessage());
		assertEquals("scanner|222|LABEL-TYPE-EAN13", scan.getString("source") + "|" + scan.getString("data") + "|" + scan.getString("type"));
		// Stopping the listener means later scans must not add to the listen list, which is
		// checked below.
		exec(activity, "DataWedge", "cancelListen", "[]");

		// scanAndListen reports an initial result and then only the first scan: 333 arrives and
		// 444 does not, giving two results.
		List<PluginResult> once = exec(activity, "DataWedge", "scanAndListen", "[]");
		datawedgeScan(activity, "333");
		datawedgeScan(activity, "444");
		assertEquals(2, once.size());
		assertEquals(3, listen.size());
		assertEquals("333", new JSONObject(once.get(1).getMessage()).getString("data"));
	}

	@Test
	public void dataWedgeProfileIsCopiedToTheAutoimportFolder() throws Exception {
		// A relative folder under the working directory, created before start() so the profile
		// copied at startup has somewhere to go.
		File folder = new File("enterprise/device/settings/datawedge/autoimport");
		folder.mkdirs();
		try {
			start();
			assertArrayEquals(asset("datawedge.db"), FileUtils.readFileToByteArray(new File(folder, "datawedge.db")));
			// Startup also records in the preferences that the profile was installed.
			assertTrue(Prefs.get().getBoolean("wedgeConfig", false));
		} finally {
			// Removes the whole tree even when an assertion fails, so the copied profile does not
			// leak into other runs.
			FileUtils.deleteDirectory(new File("enterprise"));
		}
	}

	@Test
	public void viewDocumentFromADataUrl() throws Exception {
		MDesignShellActivity activity = start();
		// A base64 data URL is written to a private file and opened with ACTION_VIEW under the
		// URL's MIME type.
		assertEquals(PluginResult.Status.OK.ordinal(),
				first(exec(activity, "ViewDocument", "viewDocument", "['data:application/pdf;base64,JVBERi0xLjQK']")).getStatus());
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		// The viewer reads the app's private copy through the grant the intent carries.
		assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		// Reading the intent's URI through the content resolver must give back the decoded
		// payload.
		assertEquals("%PDF-1.4\n", IOUtils.toString(activity.getContentResolver().openInputStream(view.getData()), "UTF-8"));

		// A string that is not a data URL is rejected.
		assertEquals(PluginResult.Status.ERROR.ordinal(), first(exec(activity, "ViewDocument", "viewDocument", "['no data url']")).getStatus());
		// This non-base64 text data URL is rejected as well, and neither rejected call may start a
		// viewer.
		assertEquals(PluginResult.Status.ERROR.ordinal(), first(exec(activity, "ViewDocument", "viewDocument", "['data:text/plain;utf8,hello']")).getStatus());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void viewDocumentDirectStaysInTheAttachmentsFolder() throws Exception {
		MDesignShellActivity activity = start();
		// The document sits in the attachments folder, where viewDocumentDirect looks it up by the
		// name in its second argument.
		File doc = new File(Files.getAttachmentsDir(), "doc.pdf");
		FileUtils.writeStringToFile(doc, "%PDF-1.4\n", "UTF-8");
		assertEquals(PluginResult.Status.OK.ordinal(),
				first(exec(activity, "ViewDocument", "viewDocumentDirect", "['x','doc.pdf']")).getStatus());
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(doc.getAbsolutePath(), view.getData().getPath());
		assertEquals("application/pdf", view.getType());

		// A real x.pdf is written in the root folder, so the refusal of ../x.pdf below cannot be
		// put down to a missing file.
		FileUtils.writeStringToFile(new File(Files.getRootDir(), "x.pdf"), "%PDF-1.4\n", "UTF-8");
		assertEquals(PluginResult.Status.ERROR.ordinal(), first(exec(activity, "ViewDocument", "viewDocumentDirect", "['x','../x.pdf']")).getStatus());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void kioskStartAppAndChangeRoot() throws Exception {
		MDesignShellActivity activity = start();
		// Quadruple backslashes in the Java literal become double backslashes in the JSON text,
		// which parse to one backslash before each dot, as the array check shows.
		first(exec(activity, "Kiosk", "startApp", "[['com\\\\.a\\\\..*','b'],'com.a','com.a.Main','http://a/']"));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.quamerex.kiosk.START_APP", intent.getAction());
		assertArrayEquals(new String[] {"com\\.a\\..*", "b"}, intent.getStringArrayExtra("regexesToEnable"));
		assertEquals("com.a|com.a.Main|http://a/", intent.getStringExtra("package") + "|"
				+ intent.getStringExtra("activity") + "|" + intent.getStringExtra("uri"));

		// changeRoot takes the new root package and activity, which are forwarded as extras.
		exec(activity, "Kiosk", "changeRoot", "['com.b','com.b.Home']");
		intent = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.quamerex.kiosk.CHANGE_ROOT", intent.getAction());
		assertEquals("com.b|com.b.Home", intent.getStringExtra("rootPackage") + "|" + intent.getStringExtra("rootActivity"));
	}

	@Test
	public void resourceCopiesAssets() throws Exception {
		MDesignShellActivity activity = start();
		// The result message is the path of the copy, which lands in the root folder under the
		// second argument's name.
		File copy = new File(first(exec(activity, "Resource", "copyAsset", "['datawedge.db','dw.db']")).getStrMessage());
		assertEquals(new File(Files.getRootDir(), "dw.db"), copy);
		assertArrayEquals(asset("datawedge.db"), FileUtils.readFileToByteArray(copy));

		File dest = new File(tmp.getRoot(), "loading.html");
		PluginResult r = first(exec(activity, "Resource", "copyAssetFromWWWFolder", "['loading.html','file://" + dest + "']"));
		assertEquals(dest.getAbsolutePath(), r.getStrMessage());
		// The source name is looked up inside the www asset folder.
		assertArrayEquals(asset("www/loading.html"), FileUtils.readFileToByteArray(dest));
	}

	@Test
	public void sleepAnswers() throws Exception {
		// The call only needs to answer OK; nothing else is observable here.
		assertEquals(PluginResult.Status.OK.ordinal(), first(exec(start(), "Sleep", "sleep", "[]")).getStatus());
	}

	@Test
	public void buttonPreference() throws Exception {
		ButtonPreference preference = new ButtonPreference(app);
		preference.setTitle("Log out");
		// With no view to recycle, getView builds a row whose first child is the button.
		View row = preference.getView(null, new LinearLayout(app));
		Button button = (Button) ((ViewGroup) row).getChildAt(0);
		assertEquals("Log out", button.getText().toString());
		// A one-element array lets the lambda change the count even though the local variable
		// itself is final.
		final int[] clicks = new int[1];
		preference.setOnButtonClicked(v -> clicks[0]++);
		button.performClick();
		assertEquals(1, clicks[0]);
		// Disabling goes through the preference and must reach the button already built.
		preference.setButtonEnabled(false);
		assertFalse(button.isEnabled());
	}
}
