/*
 * Listens for clicks and long clicks on an image view. A click only increments clickCount. A long
 * click returns true, which marks it handled, and does nothing else.
 */
package com.syvonix.dwblive;

import android.view.View;
import android.widget.ImageView;

class SMenuListener implements View.OnClickListener, View.OnLongClickListener {
	
	final MDesignShellActivity activity;
	int clickCount;
	int longClickCount;
	private ImageView iv;

	public SMenuListener(MDesignShellActivity activity, ImageView iv) {
		this.activity = activity;
		clickCount = 0;
		longClickCount = 0;
		this.iv = iv;
	}

	public void onClick(View v) {
		clickCount++;
	}

	public boolean onLongClick(View v) {
		return true;
	}
}
