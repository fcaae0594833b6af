package com.quamerex.mdesign.plugins.barcodescanner;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Exists to handle the barcode capturing functionality i.e. interacting with the underlying device.
 */
public class BarcodeScanner extends CordovaPlugin {

	// The host is a FragmentActivity, which takes request codes of 16 bits only.
	public static final int REQUEST_CODE = 0x0ba7c;

	private static final String EMAIL_TYPE = "EMAIL_TYPE";
	private static final String PHONE_TYPE = "PHONE_TYPE";
	private static final String SMS_TYPE = "SMS_TYPE";
	private static final String TEXT_TYPE = "TEXT_TYPE";

	private CallbackContext callbackContext;

	public void encode(String type, String data) {
		// Encode the value using ENCODE_TYPE and ENCODE_DATA.
		final Intent encodeIntent = new Intent("com.phonegap.plugins.barcodescanner.ENCODE");
		encodeIntent.putExtra("ENCODE_TYPE", type);
		encodeIntent.putExtra("ENCODE_DATA", data);
		cordova.getActivity().startActivity(encodeIntent);
	}

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
		boolean actionResult = true;
		this.callbackContext = callbackContext;
		if (action.equals("encode")) {
			JSONObject options = args.optJSONObject(0);
			if (options != null) {
				String type = options.optString("type", null);
				String data = options.optString("data", null);

				// If the type is null then force the type to text
				if (type == null) {
					type = TEXT_TYPE;
				}
				if (data == null) {
					callbackContext.error("User did not specify data to encode");
				} else {
					encode(type, data);
				}
			} else {
				callbackContext.error("User did not specify data to encode");
			}
		} else if (action.equals("scan")) {
			scan();
		} else {
			actionResult = false;
		}

		return actionResult;
	}

	/**
	 * Check if an Intent is available.
	 * 
	 * @param context
	 *            An Android context.
	 * @param action
	 *            The action to check.
	 * @return True if an Intent with the specified action can be sent and responded to, false otherwise.
	 */
	public boolean isIntentAvailable(Context context, String action) {
		final PackageManager packageManager = context.getPackageManager();
		final Intent intent = new Intent(action);
		List< ResolveInfo > list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK) {
				callbackContext.success(intent.getStringExtra("SCAN_RESULT"));
			} else if (resultCode == Activity.RESULT_CANCELED) {
				callbackContext.success("");
			} else {
				callbackContext.error("Error scanning barcode");
			}
		}
	}

	public void scan() {
		Intent intentScan = new Intent("com.google.zxing.client.android.SCAN");
		intentScan.addCategory(Intent.CATEGORY_DEFAULT);
		intentScan.setPackage(cordova.getActivity().getPackageName());
		intentScan.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intentScan.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		cordova.startActivityForResult(this, intentScan, REQUEST_CODE);
	}
}
