/*
 * Callbacks for cache update progress: checking, up to date, downloading, each saved file,
 * completion and update ready.
 */
package com.syvonix.service.appcache;

public interface AppCacheObserver {
    public void cacheChecking();

    public void cacheOK();

    public void cacheDownloading();

    public void fileDownloaded(String absolutePath);

    public void cacheDownloded(boolean success);

    public void cacheUpdateReady();
}
