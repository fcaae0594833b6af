/*
 * Button listener that only dismisses its dialog; the stored activity is never used here.
 */
package com.syvonix.dwblive;

import android.content.DialogInterface;

class DismissListener implements DialogInterface.OnClickListener {
	
	final MDesignShellActivity activity;

	DismissListener(MDesignShellActivity activity)
    {
		this.activity = activity;
    }
	
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}

}
