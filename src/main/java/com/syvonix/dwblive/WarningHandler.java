/*
 * Shows the "warning" string from a message's data bundle as an alert on the activity, with OK as
 * its only button.
 */
package com.syvonix.dwblive;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

class WarningHandler extends Handler {
	
	final MDesignShellActivity activity;

	WarningHandler(MDesignShellActivity activity)
    {
		this.activity = activity;
    }
	
	@Override
	public void handleMessage(Message msg) {
		Bundle b = msg.getData();
		String warning = b.getString("warning");

		AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
		// Not cancelable, so the back key and outside touches leave it open; only OK closes it.
		alertDialog.setCancelable(false);
		alertDialog.setMessage(warning);
		alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
        // The alert is not shown while the activity is finishing, because its window can no longer
        // host a dialog.
        if (!activity.isFinishing()) { alertDialog.show(); }
	}
	
}
