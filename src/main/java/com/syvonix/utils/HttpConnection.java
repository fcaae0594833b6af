/*
 * Opens a connection for a URL string in one static call and keeps nothing between calls. The
 * connection is returned unconnected, so the caller still sets the method, headers and timeouts
 * before using it.
 */
package com.syvonix.utils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class HttpConnection {

	/** Opens url; an https connection gets a socket factory from a default TLS context. */
	public static HttpURLConnection create(String url) throws IOException, KeyManagementException, NoSuchAlgorithmException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		if (conn instanceof HttpsURLConnection) {
			SSLContext sslContext = SSLContext.getInstance("TLS");
			// Null key managers, trust managers and random source make init use the platform's
			// installed defaults, so server certificates are checked against the default trust
			// store.
			sslContext.init(null, null, null);
			((HttpsURLConnection) conn).setSSLSocketFactory(sslContext.getSocketFactory());
		}
		return conn;
	}
}
