/*
 * Restarts loading: shows the bundled loading page, resets authentication to NotTried, starts a
 * "Loading..." spinner, then starts DownloadPListTask.
 */
package com.syvonix.dwblive;

import com.syvonix.tasks.DownloadPListTask;

class StartLoadRunnable implements Runnable {
	
	final MDesignShellActivity activity;

	StartLoadRunnable(MDesignShellActivity activity) {
		this.activity = activity;
	}
	
	public void run() {
        activity.loadUrl("file:///android_asset/www/loading.html");
        activity.setAuthState(AuthState.NotTried);
        activity.spinnerStart("", "Loading...");
        DownloadPListTask downloadPListTask = new DownloadPListTask(activity);
        downloadPListTask.execute();
	}
	
}
