/*
 * Keeps a local copy of a remote web application cache up to date on a background schedule. A
 * single low-priority scheduler thread calls run(), which registers the device and fetches the
 * cache manifest. It then compares the manifest's MD5 with the installed one. A first or changed
 * manifest becomes the downloading manifest, and a pool of five threads fetches its CACHE entries
 * into the pending folder. A clean download marks the pending cache valid in preferences and is
 * either swapped in at once on initial provision or announced as ready, while swap() moves pending
 * to current and find() serves files from current.
 */
package com.syvonix.service.appcache;

import com.syvonix.service.NotificationsService;
import com.syvonix.utils.CTLog;
import com.syvonix.utils.HttpConnection;
import com.syvonix.utils.Prefs;
import com.syvonix.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.LineIterator;
import org.apache.commons.io.output.NullOutputStream;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppCache implements Runnable {
	
	/**
	 * Status codes sent through sendAppCacheStatusChange; FILE_DOWNLOADED carries the file's URI
	 * as its message, and the codes sent elsewhere carry an empty string.
	 */
	public static final int FILE_DOWNLOADED = 0;
	public static final int CACHE_DOWNLOADED = 1;
	public static final int CACHE_NO_UPDATE = 2;
	public static final int CACHE_CHECKING = 3;
	public static final int CACHE_UPDATE_READY = 4;
	public static final int CACHE_DOWNLOADING = 5;
	public static final int CACHE_SWAPPED = 6;
	public static final int CACHE_STARTED = 7;
	
	/**
	 * Set once run() has completed setDeviceType, so later passes skip that call there; check()
	 * still calls setDeviceType on every pass.
	 */
	private boolean deviceTypeSet = false;
	/**
	 * When true, check() downloads even when a current manifest exists, and a clean download is
	 * swapped in at once; it is cleared only after that swap.
	 */
	private boolean initialProvision = false;
	/**
	 * Chooses in start() between creating the periodic task and queueing one extra pass on the
	 * existing scheduler.
	 */
	private boolean running = false;
	
	NotificationsService service;
	
	/**
	 * Both timeouts are in milliseconds: 60 seconds to read, 10 seconds to connect.
	 */
	private static final int DL_TIMEOUT = 60000;
	private static final int CO_TIMEOUT = 10000;
	private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android 4.4.2; GT-I9100 Build/KVT49L) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/30.0.0.0 Mobile Safari/537.36 (Android AppCache impl) CTShell/1";
	
	String userAgent = USER_AGENT;
	
	ScheduledExecutorService scheduler;
	
	private ScheduledFuture currentTask;
	
	/**
	 * Minutes between the end of one pass and the start of the next; defaults to 30 from
	 * preferences.
	 */
	private int pollDelay;
	
	/**
	 * Installed as the process-wide default cookie handler, so HttpURLConnection requests send the
	 * WebView cookies that mergeCookies copies into it.
	 */
	private CookieManager cookieManager;
	
	/**
	 * True while downloadNewCache runs; check() only renames the manifest and reports status
	 * instead of starting a second download.
	 */
	private boolean downloading;
	
	/**
	 * fileCount rises as entries are queued and falls as each response arrives; it is used only in
	 * log lines. Any nonzero errors value stops further queueing, makes queued tasks return at
	 * once, and discards the pending manifest.
	 */
	int fileCount;
	int errors;
	
	private static final int DOWNLOAD_THREAD_COUNT = 5;
	
	/**
	 * Static so the static find() can resolve paths; it holds the pending, current and old
	 * subfolders and is set by each constructor call.
	 */
	static String cacheFolder;
	
	public AppCache(NotificationsService service) {
		this.service = service;
		cacheFolder = this.service.getFilesDir().getAbsolutePath() + File.separator + "cache";
		// A single thread means passes of run() never overlap each other.
		scheduler = Executors.newSingleThreadScheduledExecutor(new LowPriorityThreadFactory(Thread.MIN_PRIORITY));
		cookieManager = new CookieManager();
		CookieHandler.setDefault(cookieManager);
	}
	
	public void cacheOK() {
		service.sendAppCacheStatusChange(AppCache.CACHE_NO_UPDATE, "");
	}
	
	public synchronized void clearDown() {
	}
	
	/**
	 * Report CHECKING, register, download the manifest, then decide between a new download and no
	 * update by comparing file contents, not names.
	 */
	private synchronized void check() throws IOException, URISyntaxException, KeyManagementException, NoSuchAlgorithmException {
		service.sendAppCacheStatusChange(AppCache.CACHE_CHECKING, "");
		setDeviceType();
		String newManifestFile = getCacheManifest();
		// create the file reference where the new manifest should be;
		// this could be a new manifest or an exact match of the current manifest
		File newManifest = new File(service.getFilesDir().getAbsolutePath() + File.separator + newManifestFile);
		// Fixed names under the files directory: cache.manifest for the installed manifest,
		// cache.manifest-downloading for the one being fetched.
		File currentManifest = getCurrentCacheManifestFile();
		File pendingManifest = getDownloadingManifestFile();
		// if there is no current installation, or this is the initial provision then..
		if (!currentManifest.exists() || this.initialProvision) {
			// re-name the downloaded file to the pending manifest file
			newManifest.renameTo(pendingManifest);
			if (!downloading)
				// if we aren't already downloading, download pending manifest
				downloadNewCache();
			else
				// already downloading - we are finished
				resetCacheState();
		} else {
			// there is a current version, get the new manifest's md5sum
			String newMd5 = new String(Hex.encodeHex(org.apache.commons.codec.digest.DigestUtils.md5(FileUtils.readFileToByteArray(newManifest))));
			// get the current manifest's md5sum
			String currentMd5 = new String(Hex.encodeHex(org.apache.commons.codec.digest.DigestUtils.md5(FileUtils.readFileToByteArray(currentManifest))));
			// compare new and current md5sums
			if (!currentMd5.equals(newMd5)) {
				CTLog.getInstance().log("shell", 20000, "AppCache Manifest changed: ");
				CTLog.getInstance().log("shell", 20000, "new: " + newMd5);
				CTLog.getInstance().log("shell", 20000, "old: " + currentMd5);
				// md5 mismatch, delete the current manifest
				currentManifest.delete();
				// re-name the downloaded file to the pending manifest file
				newManifest.renameTo(pendingManifest);
				if (!downloading)
					downloadNewCache();
				else
					// already downloading - we are finished
					resetCacheState();
			} else {
				// md5sum match, there is no update
				newManifest.delete();
				// Even with no change, an earlier clean download may still be waiting, so
				// resetCacheState can report UPDATE_READY here.
				resetCacheState();
			}
		}
	}
	
	/**
	 * Reports UPDATE_READY or NO_UPDATE purely from the persisted validPendingCache flag.
	 */
	private void resetCacheState() {
		// if there is a valid pending cache, tell apps
		if (Prefs.get().getBoolean("validPendingCache", false)) {
			service.sendAppCacheStatusChange(AppCache.CACHE_UPDATE_READY, "");
		} else {
			// we have no valid pending cache
			service.sendAppCacheStatusChange(AppCache.CACHE_NO_UPDATE, "");
		}
	}

	/**
	 * Sends a GET to the URL from Utils.constructURL, discards the body and fails on any non-200
	 * status; only the server-side effect of the request matters.
	 */
	private void setDeviceType() throws IOException, URISyntaxException, KeyManagementException, NoSuchAlgorithmException {
		String url = Utils.constructURL(true, service);
		boolean addAuthHeader = mergeCookies(url);
		HttpURLConnection con = HttpConnection.create(url);
		con.setConnectTimeout(CO_TIMEOUT);
		con.setReadTimeout(DL_TIMEOUT);
		con.addRequestProperty("User-Agent", userAgent);
		// no auth cookie present, use basic auth
		if (addAuthHeader) {
			// Basic credentials are only sent when mergeCookies found no auth cookie; for example,
			// username "a" and password "b" give "a:b", which encodes to "Basic YTpi".
			StringBuffer buf = new StringBuffer(Prefs.getUsername()).append(":").append(Prefs.getPassword());
			String authHeader = "Basic " + new String(new Base64().encode(buf.toString().getBytes()));
			con.addRequestProperty("Authorization", authHeader);
		}
		con.connect();
		
		InputStream is = con.getInputStream();
		// The body is read in full and dropped; only the status code is checked.
		IOUtils.copy(is, new NullOutputStream());
		con.getInputStream().close();
		con.disconnect();
		
		// Statuses of 400 and above already throw from getInputStream, so this check catches the
		// other non-200 codes, such as 204.
		if (con.getResponseCode() != 200)
			throw new IOException(con.getResponseMessage());
	}
	
	/**
	 * Saves the manifest body under the files directory as "cache.manifest-" followed by the
	 * current time in milliseconds and returns only that name, which check() resolves against the
	 * same directory.
	 */
	private String getCacheManifest() throws IOException, URISyntaxException, KeyManagementException, NoSuchAlgorithmException {
		String url = Utils.constructCacheManifestURL(service);
		boolean addAuthHeader = mergeCookies(url);
        HttpURLConnection con = HttpConnection.create(url);
        con.setConnectTimeout(CO_TIMEOUT);
        con.setReadTimeout(DL_TIMEOUT);
        con.addRequestProperty("User-Agent", userAgent);
        if (addAuthHeader) {
			StringBuffer buf = new StringBuffer(Prefs.getUsername()).append(":").append(Prefs.getPassword());
			String authHeader = "Basic " + new String(new Base64().encode(buf.toString().getBytes()));
			con.addRequestProperty("Authorization", authHeader);
		}
        con.connect();
        
        InputStream is = con.getInputStream();
        // An error status of 400 or above has already thrown from getInputStream; this check
        // covers the other non-200 codes before any file is created.
        if (con.getResponseCode() != 200) {
        	is.close();
        	throw new IOException(con.getResponseMessage());
        }
        
        File manifest = new File(service.getFilesDir().getAbsolutePath() + File.separator + "cache.manifest-" + new Date().getTime());
        FileOutputStream manifestStream = new FileOutputStream(manifest);
        try {
        	IOUtils.copy(is, manifestStream);
        } finally {
        	manifestStream.close();
        	is.close();
        }
        con.disconnect();
        
        return manifest.getName();
	}
		
	/**
	 * Copies the WebView cookies for the URL into the Java cookie store so HttpURLConnection sends
	 * them, and returns true when none is named "auth". For example, "auth=x; lang=en" adds two
	 * cookies and returns false.
	 */
	private boolean mergeCookies(String url) throws URISyntaxException {
		boolean addAuthHeader = true;
		android.webkit.CookieManager wvcm = android.webkit.CookieManager.getInstance();
		URI uri = new URI(url);
		String cookie = wvcm.getCookie(url);
		// no cookies stored for this url
		if (cookie == null)
			return addAuthHeader;
		String cookies[] = cookie.split(";");
		for (String cook : cookies) {
			// The limit of 2 keeps any '=' inside the value: "t=a=b" gives name "t" and value
			// "a=b", and a part with no '=' gets an empty value.
			String parts[] = cook.split("=", 2);
			if (parts[0].trim().equals("auth"))
				addAuthHeader = false;
			HttpCookie httpCookie = new HttpCookie(parts[0].trim(), parts.length > 1 ? parts[1].trim() : "");
			httpCookie.setDomain(uri.getHost());
			httpCookie.setPath("/");
			// Each copied cookie is scoped to the URL's host and path "/" and lasts 31536000
			// seconds, which is 365 days.
			httpCookie.setMaxAge(31536000);
			httpCookie.setVersion(0);
			cookieManager.getCookieStore().add(null, httpCookie);
		}
		return addAuthHeader;
	}

	/**
	 * Persists the delay, but an already scheduled task keeps its old period; the new value only
	 * applies when start() next creates the periodic task.
	 */
	public void setPollDelay(int pollDelay) {
		Prefs.get().edit().putInt("appCachePollDelay", pollDelay).commit();
		this.pollDelay = pollDelay;
	}

	/**
	 * Causes the AppCache manager to scan and download the application
	 * cache maintained in the remote service.
	 */
	public void start(boolean initialProvision) {
		// Stored before the PPA check, so it is recorded even when no polling starts.
		this.initialProvision = initialProvision;
		if (Prefs.getIsPPA()) {
			CTLog.getInstance().log("shell", 20000, "PPA Detected, not starting AppCache Thread");
		} else {
			// HTTP keep-alive is turned off process-wide whenever SSL is in use.
			System.setProperty("http.keepAlive", Prefs.getUseSSL() ? "false" : "true" );
			// The stored user agent gets " (AppCache)" appended; the built-in default is used when
			// none is stored.
			userAgent = Prefs.get().getString("userAgent", USER_AGENT) + " (AppCache)";
			pollDelay = Prefs.get().getInt("appCachePollDelay", 30);
			if (Prefs.get().getBoolean("validPendingCache", false)) {
				service.sendAppCacheStatusChange(AppCache.CACHE_UPDATE_READY, "");
			}
			if (service == null) {
				throw new RuntimeException("Unset context");
			}
			CTLog.getInstance().log("shell", 20000, "Starting AppCache Thread");
			// On the first start, the first pass runs immediately and later passes run pollDelay
			// minutes after each one ends; a repeated start only queues one more immediate pass.
			if (running)
				scheduler.execute(this);
			else
				currentTask = scheduler.scheduleWithFixedDelay(this, 0L, pollDelay, TimeUnit.MINUTES);
			running = true;
		}
	}
	
	/**
	 * Causes the AppCache manager to cease periodically polling
	 * for new cache downloads.
	 */
	public synchronized void stop() {
		CTLog.getInstance().log("shell", 20000, "Stopping AppCache Thread");
		if (currentTask != null)
			currentTask.cancel(false);//FIXME should this try to stop immediately?
		// Once shut down, the scheduler accepts no further tasks.
		scheduler.shutdown();
		running = false;
	}
	
	/**
	 * Checks the used process versions against the current cache manifest
	 * and vetoes the cache switch while any of them is missing from it.
	 */
	private boolean checkUPV() {
		boolean result = false;
		
		try {
			CTLog.getInstance().log("shell", 20000, "UPV Check");
			
			// Each name maps to an array of versions, and each pair becomes
			// "name/version/visualize.html". For example, {"p":["1","2"]} gives two strings and a
			// mismatch count of 2.
			String upvCheck = Prefs.get().getString("usedProcessVersions", "{}");
			JSONObject upvs = new JSONObject(upvCheck);
			List<String> upvCheckStrings = new ArrayList<String>();
			Iterator<String> upvNames = upvs.keys();
			int upvMismatch = 0;
			while (upvNames.hasNext()) {
				String upvName = upvNames.next();
				JSONArray versions = upvs.getJSONArray(upvName);
				for (int i = 0; i < versions.length(); i++) {
					upvCheckStrings.add(upvName + "/" + versions.getString(i) + "/visualize.html");
					upvMismatch++;
				}
			}
			if (upvCheck != null && !upvCheck.isEmpty()) {
				File currentManifest = getCurrentCacheManifestFile();
				LineIterator currentManifestLines = new LineIterator(new InputStreamReader(new FileInputStream(currentManifest)));
				while (currentManifestLines.hasNext()) {
					String manifestLine = currentManifestLines.next();
					// Each used version counts once, however many lines name it.
					for (Iterator<String> upv = upvCheckStrings.iterator(); upv.hasNext();) {
						String upvCheckString = upv.next();
						if (manifestLine.contains(upvCheckString)) {
							CTLog.getInstance().log("shell", 20000, "Found UPV for: " + upvCheckString);
							upvMismatch--;
							upv.remove();
						}
					}
				}
				currentManifestLines.close();
			}
		
			// True when every expected string was found as a substring of some manifest line; an
			// empty object gives a count of 0 and passes.
			if (upvMismatch <= 0) {
				result = true;
				CTLog.getInstance().log("shell", 20000, "UPV OK");
			} else {
				CTLog.getInstance().log("shell", 30000, "Failed UPV test, not swapping");
			}
		} catch (IllegalArgumentException iae) {
			CTLog.getInstance().log("shell", 30000, "Error during UPV: " + iae.getMessage());
			iae.printStackTrace();
			result = initialProvision;
		} catch (FileNotFoundException fnfe) {
			CTLog.getInstance().log("shell", 30000, "No current cache manifest found: " + fnfe.getMessage());
			fnfe.printStackTrace();
			result = true;
		} catch (JSONException jex) {
			CTLog.getInstance().log("shell", 30000, "Error during UPV: " + jex.getMessage());
			jex.printStackTrace();
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Downloads every CACHE entry of the downloading manifest into the pending folder, waits for
	 * the pool, then hands the outcome to completedDownload.
	 */
	private synchronized void downloadNewCache() throws FileNotFoundException, URISyntaxException {
		service.sendAppCacheStatusChange(AppCache.CACHE_DOWNLOADING, "");
		// The flag is cleared and the pending folder wiped first, so a failed download never
		// leaves an older pending cache marked valid.
		Prefs.get().edit().putBoolean("validPendingCache", false).commit();
		Utils.DeleteRecursive(new File(cacheFolder + File.separator + "pending"));
		URI root = new URI(Utils.constructManifestRootURL(service));
		ExecutorService downloadService = Executors.newFixedThreadPool(DOWNLOAD_THREAD_COUNT);
		downloading = true;
		errors = 0;
		fileCount = 0;
		ManifestState state = ManifestState.Invalid;
		File manifest = getDownloadingManifestFile();
		FileInputStream manifestStream = new FileInputStream(manifest);
		LineIterator it = new LineIterator(new InputStreamReader(manifestStream));
		// Workers raise errors concurrently, so the first failure also stops entries from being
		// queued.
		while (it.hasNext() && errors == 0) {
			String curLine = it.nextLine();
			// Lines before the "CACHE MANIFEST" header are ignored, because the state starts as
			// Invalid. Entries under NETWORK, FALLBACK or SETTINGS are skipped, and only CACHE
			// entries are downloaded.
			if (curLine.equals("CACHE MANIFEST"))
				state = ManifestState.Cache;
			else if (curLine.trim().isEmpty() || curLine.trim().startsWith("#"))
				continue;
			else if (curLine.trim().equals("CACHE:"))
				state = ManifestState.Cache;
			else if (curLine.trim().equals("NETWORK:"))
				state = ManifestState.Network;
			else if (curLine.trim().equals("FALLBACK:") || curLine.trim().equals("SETTINGS:"))
				state = ManifestState.Network;
			else {
				switch (state) {
					case Cache:
						URI uri;
						try {
							uri = new URI(curLine.trim());
						} catch (URISyntaxException e) {
							// An entry that is no URI fails this download as a failed file does.
							errors++;
							break;
						}
						URI target = root.resolve(uri);
						
						fileCount++;
						downloadService.execute(downloadFile(target));
						break;
					case Network:
						break;
					default:
						break;
				}
			}
		}
		it.close();
		
		downloadService.shutdown();
		try {
		    // Waits up to ten minutes after the last entry is queued; a timeout or interrupt
		    // counts as one error.
		    if (!downloadService.awaitTermination(10, TimeUnit.MINUTES)) {
		    	CTLog.getInstance().log("shell", 30000, "Download never completed (terminating).");
		    	errors++;
		    }
		} catch (InterruptedException ie) {
		    CTLog.getInstance().log("shell", 30000, "Download never completed (interrupted).");
		    ie.printStackTrace();
		    errors++;
		}
		
		completedDownload();
		downloading = false;
	}

	/**
	 * Publishes a clean download by setting the valid flag and timestamp, or deletes the
	 * downloading manifest after any error.
	 */
	private void completedDownload() {
		downloading = false;
		CTLog.getInstance().log("shell", 20000, "Finished downloading, errors: " + errors);
			
		File pendingManifest = getDownloadingManifestFile();
		File currentManifest = getCurrentCacheManifestFile();		
		
		if (errors == 0) {
			Prefs.get().edit().putBoolean("validPendingCache", true).commit();
			Prefs.get().edit().putLong("validCacheSince", new Date().getTime()).commit();
			// On initial provision the new files go live at once; otherwise clients are told an
			// update is ready and swap() is left to them.
			if (this.initialProvision) {
				swap();
				initialProvision = false;
			} else {
				service.sendAppCacheStatusChange(AppCache.CACHE_UPDATE_READY, "");	
			}
			// Runs after swap(), so the UPV check inside that swap reads the manifest installed
			// before this download.
			pendingManifest.renameTo(currentManifest);
		} else {
			CTLog.getInstance().log("shell", 30000, "There were errors, deleting this manifest");
			pendingManifest.delete();
			if (initialProvision) {
				// Since running is already true, this queues a fresh pass of run() on the
				// scheduler, which retries provisioning after the current pass ends.
				start(true);
			}
		} 
	}

	private File getDownloadingManifestFile() {
		return new File(service.getFilesDir().getAbsolutePath() + File.separator + "cache.manifest-downloading");
	}
	
	private File getCurrentCacheManifestFile() {
		return new File(service.getFilesDir().getAbsolutePath() + File.separator + "cache.manifest");
	}
	
	/**
	 * Replaces current with pending in three renames (current to old, pending to current) and then
	 * deletes old, but only if the valid flag is set and checkUPV approves.
	 */
	public synchronized void swap() {
		// is there are pending cache valid ?
		if (Prefs.get().getBoolean("validPendingCache", false)) {
	        if (checkUPV()) {
				String validSince = new Date(Prefs.get().getLong("validCacheSince", 0)).toString();
				CTLog.getInstance().log("shell", 20000, "Swapping to cache downloaded at: " + validSince);
				File pending = new File(cacheFolder + File.separator + "pending");
				File current = new File(cacheFolder + File.separator + "current");
				File old = new File(cacheFolder + File.separator + "old");
						
				// move current to old
				current.renameTo(old);
				// move new to current
				pending.renameTo(current);
					
				Utils.DeleteRecursive(old);
				Prefs.get().edit().putBoolean("validPendingCache", false).commit();//FIXME This makes the cache invalid, do we even need it gone?
				// The flag was just cleared, so this always reports NO_UPDATE.
				resetCacheState();
				CTLog.getInstance().log("shell", 20000, "...Swapped cache");
			}
		} else {
			CTLog.getInstance().log("shell", 30000, "There is no valid cache to swap to");
		}
	}
    
	/**
	 * Builds the task for one entry: fetch it, buffer the body and write it to the pending folder;
	 * any failure raises the shared error count.
	 */
	private Runnable downloadFile(final URI uri) {
		return new Runnable() {
			@Override
			public void run() {
				if (errors == 0) {
					// Only the URI's path is kept, so host and query are dropped;
					// ".../app/js/a.js" is written to cache/pending/app/js/a.js.
					File file = new File(cacheFolder + File.separator + "pending" + uri.getPath());
					// Rejects entries whose path leaves the pending folder, for example through
					// "..".
					if (!isWithin(new File(cacheFolder + File.separator + "pending"), file)) {
						CTLog.getInstance().log("shell", 40000, "Failed: " + uri.toString() + " resolves outside the cache folder");
						errors++;
						return;
					}
					File cacheDir = new File(file.getParent());
					cacheDir.mkdirs();
					FileOutputStream fos = null;
					HttpURLConnection hCon = null;
					InputStream is = null;
					try {
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						// The network part holds the scheduler's lock, so only one of the five
						// threads is fetching at a time, and file writes are serialized on the
						// service.
						synchronized (scheduler) {
							hCon = HttpConnection.create(uri.toString());
							hCon.setConnectTimeout(CO_TIMEOUT);
							hCon.setReadTimeout(DL_TIMEOUT);
							hCon.addRequestProperty("User-Agent", userAgent);
							CTLog.getInstance().log("shell", 20000, "Downloading: " + uri.toString() + " (" + fileCount + ")");
							hCon.connect();
							is = hCon.getInputStream();
							fileCount--;
							if (hCon.getResponseCode() != 200) {
								CTLog.getInstance().log("shell", 40000, "Failed: " + uri.toString() + " " + hCon.getResponseCode());
								errors++;
								return;
								//FIXME Why don;t we try again after a timeout period? This is all a temp file area!
							} else {
								CTLog.getInstance().log("shell", 20000, "Downloaded: " + uri.toURL().getFile() + " (" + fileCount + ")");
							}
							
							// The whole body is held in memory, and the file is only created after
							// a 200 response has been read in full.
							IOUtils.copy(is, bos);
							
							bos.flush();
							is.close();
						}
						synchronized (service) {
							fos = new FileOutputStream(file);
							IOUtils.write(bos.toByteArray(), fos);
							fos.flush();
							bos.close();
							
							CTLog.getInstance().log("shell", 20000, "Written: " + uri.toURL().getFile() + " (" + fileCount + ")");
							service.sendAppCacheStatusChange(AppCache.FILE_DOWNLOADED, uri.toString());
						}
					} catch (IOException e) {
						e.printStackTrace();
						errors++;
						CTLog.getInstance().log("shell", 40000, "Failed: " + uri.toString() + " " + e.getMessage());
					} catch (KeyManagementException e) {
						e.printStackTrace();
						errors++;
						CTLog.getInstance().log("shell", 40000, "Failed: " + uri.toString() + " " + e.getMessage());
					} catch (NoSuchAlgorithmException e) {
						e.printStackTrace();
						errors++;
						CTLog.getInstance().log("shell", 40000, "Failed: " + uri.toString() + " " + e.getMessage());
					} finally {
						// This also runs on the non-200 early return, so the connection is always
						// disconnected.
						try {
							// cleanup streams and connection
							if (is != null)
								is.close();
							if (hCon != null)
								hCon.disconnect();
							if (fos != null)
								fos.close();
						} catch (IOException e) {
							CTLog.getInstance().log("shell", 40000, "Couldn't close: " + e.getMessage());
							e.printStackTrace();
						}
					}
				}
			}
		};
	}
	
	/**
	 * Maps a request URI's path onto the current folder and returns an open stream, which the
	 * caller must close, or null when the path escapes the folder or no file exists; URI.create
	 * throws IllegalArgumentException for malformed input.
	 */
	public static InputStream find(String uri) {
		File file = new File(cacheFolder + File.separator + "current" + URI.create(uri).getPath());
		if (!isWithin(new File(cacheFolder + File.separator + "current"), file)) {
			return null;
		}
		InputStream inputStream = null;
		try {
			inputStream = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			// not cached, return null
		}
		return inputStream;
	}

	/**
	 * Canonical paths resolve ".." and symbolic links, and the trailing separator stops
	 * "cache/currentX" from counting as inside "cache/current"; the base folder itself is not
	 * inside, and any I/O error counts as outside.
	 */
	private static boolean isWithin(File base, File file) {
		try {
			String basePath = base.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Synchronized with check(), swap() and the other locked methods, so a pass and a swap never
	 * interleave; checked failures are only logged, and the scheduler runs the next pass as usual.
	 */
	@Override
	public synchronized void run() {
		System.out.println("Starting AppCache Check");
		try {
			if (!this.deviceTypeSet) {
				setDeviceType();
				this.deviceTypeSet = true;
			}
			check();
		} catch (URISyntaxException e) {
			CTLog.getInstance().log("shell", 20000, "Could not check appcache: " + e.getMessage());
		} catch (IOException e) {
			CTLog.getInstance().log("shell", 20000, "Could not check appcache: " + e.getMessage());
		} catch (KeyManagementException e) {
			CTLog.getInstance().log("shell", 20000, "Could not check appcache: " + e.getMessage());
		} catch (NoSuchAlgorithmException e) {
			CTLog.getInstance().log("shell", 20000, "Could not check appcache: " + e.getMessage());
		}
	}
}
