/*
 * Downloads the settings plist, reads its top-level key/value pairs with XPath, and stores four of
 * them as boolean preferences. doInBackground runs downloadPList on a worker thread, and
 * onPostExecute reports the outcome to the observer. Every caught failure makes the outcome false.
 * An I/O failure is also reported to the observer first, from the worker thread.
 */
package com.syvonix.tasks;

import com.syvonix.utils.CTLog;
import com.syvonix.utils.HttpConnection;
import com.syvonix.utils.Prefs;
import com.syvonix.utils.UnexpectedStatusFetchingPListException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class DownloadPListTask extends DownloadTask {

	private DownloadPListObserver observer;

	public DownloadPListTask(DownloadPListObserver observer) {
		this.observer = observer;
	}
	
	private boolean downloadPList() {
		String plistURL = constructPListURL("iphone", "settings", "plist");
		// Renames the pool thread that runs this task, and the name stays on that thread
		// afterwards.
		Thread.currentThread().setName("PList Downloader");
		
		boolean ok = true;
		
		try {

			HttpURLConnection con = HttpConnection.create(plistURL);
			// Read timeout is 2000 ms once provisioned, else 5000 ms.
			con.setReadTimeout(Prefs.get().getBoolean("isProvisioned", false) ? 2000 : 5000);
			con.connect();

			InputStream in = con.getInputStream();

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try {
				IOUtils.copy(in, baos);
			} finally {
				in.close();
			}
			baos.flush();
			baos.close();

			byte[] byteData = baos.toByteArray();
			String thePlistAsString = new String(byteData, Charset.forName("UTF-8"));
			int code = con.getResponseCode();

			// Only statuses under 400 reach this check, since getInputStream throws an IOException
			// for 400 and above; e.g. a 204 ends here as a status failure.
			if(code != 200)
			{
				throw new UnexpectedStatusFetchingPListException(con.getResponseMessage());
			}
			
			InputSource theInput = new InputSource(new ByteArrayInputStream(thePlistAsString.getBytes("utf-8")));
			XPathFactory factory = XPathFactory.newInstance();
			XPath xpath = factory.newXPath();
			// Selects each dict directly under plist that has at least one key child.
			NodeList nodes = (NodeList) xpath.evaluate("/plist/dict[key]", theInput, XPathConstants.NODESET);

			int l = nodes.getLength();

			for (int i = 0; i < l; i++) {
				String theKey = null;
				// A plist key is followed by its value element. The element name is the value, so
				// <true/> gives "true". Only element nodes are values; whitespace text is skipped.
				for (int anotherChild = 0; anotherChild < nodes.item(i).getChildNodes().getLength(); anotherChild++) {
					Node child = nodes.item(i).getChildNodes().item(anotherChild);
					if (child.getNodeName().equals("key")) {
						theKey = child.getTextContent();
					} else if (child.getNodeType() == Node.ELEMENT_NODE) {
						String value = child.getNodeName();
						if( theKey != null && value != null ) {
							// theKey is kept until the next key element, so each value is matched
							// to the nearest key before it. Keys other than these four are
							// ignored.
							if(theKey.equals("CanSavePassword")) {
								setCanSavePassword(value);
							}
							if(theKey.equals("ForceHTTPS")) {
								setForceHTTPS(value);
							}
							if(theKey.equals("ShouldLockSettings")) {
								setShouldLockSettings(value);
							}
							if(theKey.equals("ShouldLockPassword")) {
								setShouldLockPassword(value);
							}
						}
					}
				}
			}
		} catch(IllegalStateException ist) {
			CTLog.getInstance().log("shell", 30000, "Downloading PList: " + ist.getMessage());
			ok = false;
		} catch (IOException ioe) {
			CTLog.getInstance().log("shell", 40000, "IOException during PList download: " + ioe.getMessage());
			// Called from the worker thread, before fetchedPList(false) reaches the observer on
			// the UI thread.
			observer.iOExceptionDuringDownload(ioe);
			ok = false;
		} catch (XPathExpressionException xpeee) {
			CTLog.getInstance().log("shell", 30000, "Downloading PList: " + xpeee.getMessage());
			ok = false;
		}
		catch(UnexpectedStatusFetchingPListException unspfple) {
			CTLog.getInstance().log("shell", 30000, "Downloading PList: " + unspfple.getMessage());
			ok = false;
		} catch (NoSuchAlgorithmException e) {
			ok = false;
			e.printStackTrace();
		} catch (KeyManagementException e) {
			ok = false;
			e.printStackTrace();
		}

		return ok;

	}

	private void setCanSavePassword(String value) {
		// Boolean.parseBoolean is true only for "true" in any letter case, so a non-boolean value
		// element such as <string/> yields false.
		boolean canSave = Boolean.parseBoolean(value);
		// commit writes synchronously on this worker thread, so the stored value is in place
		// before onPostExecute reports success.
		Prefs.get().edit().putBoolean("canSavePassword", canSave).commit();

	}

	private void setForceHTTPS(String value) {
		boolean forceHTTPS = Boolean.parseBoolean(value);
		Prefs.get().edit().putBoolean("ForceHTTPS", forceHTTPS).commit();
		
		// if https is forced, then use ssl
		if(forceHTTPS) {
			// Only switches SSL on; a false ForceHTTPS leaves the existing SSL setting unchanged.
			Prefs.setUseSSL(true);
		}

	}

	private void setShouldLockPassword(String value) {
		boolean shouldLock = Boolean.parseBoolean(value);
		Prefs.get().edit().putBoolean("shouldLockPassword", shouldLock).commit();

	}

	private void setShouldLockSettings(String value) {
		boolean getThemLocked = Boolean.parseBoolean(value);
		Prefs.get().edit().putBoolean("shouldLockSettings", getThemLocked).commit();
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		return (downloadPList());
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		// Runs on the UI thread with false after any caught failure, true otherwise.
		observer.fetchedPList(result);
	}
}
