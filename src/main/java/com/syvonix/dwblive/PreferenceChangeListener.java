/*
 * Asks the user to quit when the settingsChangeNotification preference changes, but only while the
 * activity is in the foreground.
 */
package com.syvonix.dwblive;

import android.content.SharedPreferences;

class PreferenceChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	final MDesignShellActivity activity;

	PreferenceChangeListener(MDesignShellActivity activity)
	{
		this.activity = activity;
	}

	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
	    if (activity.foreground && key.equals("settingsChangeNotification")) {
			activity.promptToQuit();
        }
    }

}
