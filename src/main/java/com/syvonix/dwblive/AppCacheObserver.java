package com.syvonix.dwblive;

import com.syvonix.service.DefaultNotificationsObserver;

class AppCacheObserver extends DefaultNotificationsObserver {
	
	final MDesignShellActivity activity;

	AppCacheObserver(MDesignShellActivity activity)
	{
		this.activity = activity;
	}

    /**
     * Marks the UI available and subscribes to cache status before finishing creation, which
     * finishedCreate keeps to one run.
     */
    @Override
    public void connectedToService() {
        activity.nc.setUiAvailable(true);
        activity.nc.requestAppCacheStatusChanges();
        if (!activity.finishedCreate) {
            activity.finishCreate();
        }
    }
    
    @Override
    public void appCacheStateChanged(final int state, String message) {
    	activity.runOnUiThread(new Runnable() {
    		public void run() {
    	    	// Each state calls a page-side androidAppCache method, which the page guard skips
    	    	// if that object is absent. Unlisted states are ignored.
    	    	switch (state) {
    	    	case 2:
    	    		activity.loadUrl("javascript:if(window.androidAppCache)window.androidAppCache.setNoUpdate();");
    	    		break;
    	    	case 4:
    	    		activity.loadUrl("javascript:if(window.androidAppCache)window.androidAppCache.setUpdateReady();");
    	    		break;
    	    	case 5:
    	    		activity.loadUrl("javascript:if(window.androidAppCache)window.androidAppCache.setDownloading();");
    	    		break;
    	    	case 3:
    	    		activity.loadUrl("javascript:if(window.androidAppCache)window.androidAppCache.setChecking();");
    	    		break;
    	    	case 0:
    	    		activity.loadUrl("javascript:if(window.androidAppCache)window.androidAppCache.setProgress();");
    	    		break;
    	    	case 1:
    	    		activity.loadUrl("javascript:if(window.androidAppCache)window.androidAppCache.setCached();");
    	    		break;
    	    	}
    		}
    	});
    }
    
    /**
     * Errors are only printed, and the title is dropped.
     */
    @Override
    public void errorOccurred(String errorTitle, String message) {
    	System.err.println("Error: " +message);
    }

}
