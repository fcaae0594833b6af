/*
 * Passes notifications from the app cache service to the shell activity's web page. On connection
 * it marks the UI available, subscribes to cache status changes and finishes the activity's
 * creation if that is still pending. Each later state change becomes a JavaScript call on
 * window.androidAppCache, and errors are printed to standard error.
 */
package com.syvonix.dwblive;

import com.syvonix.service.DefaultNotificationsObserver;
import com.syvonix.service.appcache.AppCache;

class AppCacheObserver extends DefaultNotificationsObserver {
	
	final MDesignShellActivity activity;

	AppCacheObserver(MDesignShellActivity activity)
	{
		this.activity = activity;
	}

    @Override
    public void connectedToService() {
        activity.nc.setUiAvailable(true);
        activity.nc.requestAppCacheStatusChanges();
        // finishCreate runs here only if the activity has not already finished creating.
        if (!activity.finishedCreate) {
            activity.finishCreate();
        }
    }
    
    @Override
    public void appCacheStateChanged(final int state, String message) {
    	// loadUrl drives the web view, so the switch runs on the UI thread, and state is final so
    	// the Runnable can capture it. States not listed make no call. Each script first checks
    	// that window.androidAppCache exists, so a page without it ignores the update.
    	activity.runOnUiThread(new Runnable() {
    		public void run() {
    	    	switch (state) {
    	    	case AppCache.CACHE_NO_UPDATE:
    	    		activity.loadUrl("javascript:if(window.androidAppCache)window.androidAppCache.setNoUpdate();");
    	    		break;
    	    	case AppCache.CACHE_UPDATE_READY:
    	    		activity.loadUrl("javascript:if(window.androidAppCache)window.androidAppCache.setUpdateReady();");
    	    		break;
    	    	case AppCache.CACHE_DOWNLOADING:
    	    		activity.loadUrl("javascript:if(window.androidAppCache)window.androidAppCache.setDownloading();");
    	    		break;
    	    	case AppCache.CACHE_CHECKING:
    	    		activity.loadUrl("javascript:if(window.androidAppCache)window.androidAppCache.setChecking();");
    	    		break;
    	    	case AppCache.FILE_DOWNLOADED:
    	    		activity.loadUrl("javascript:if(window.androidAppCache)window.androidAppCache.setProgress();");
    	    		break;
    	    	case AppCache.CACHE_DOWNLOADED:
    	    		activity.loadUrl("javascript:if(window.androidAppCache)window.androidAppCache.setCached();");
    	    		break;
    	    	}
    		}
    	});
    }
    
    @Override
    public void errorOccurred(String errorTitle, String message) {
    	System.err.println("Error: " +message);
    }

}
