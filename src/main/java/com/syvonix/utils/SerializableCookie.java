/*
 * Copies seven fields of an httpclient Cookie into final fields, and getCookie rebuilds a
 * BasicClientCookie from them. Other attributes, such as the comment and ports, are not carried
 * over.
 */
package com.syvonix.utils;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

import java.io.Serializable;
import java.util.Date;

/** The fields of an httpclient Cookie, in a form ObjectOutputStream can write. */
public class SerializableCookie implements Serializable {
	/**
	 * Kept fixed so that stored cookies still deserialize after compatible changes to the class.
	 */
	private static final long serialVersionUID = 1L;

	private final String name;
	private final String value;
	private final String domain;
	private final String path;
	private final Date expiryDate;
	private final boolean secure;
	private final int version;

	public SerializableCookie(Cookie cookie) {
		name = cookie.getName();
		value = cookie.getValue();
		domain = cookie.getDomain();
		path = cookie.getPath();
		expiryDate = cookie.getExpiryDate();
		secure = cookie.isSecure();
		version = cookie.getVersion();
	}

	public Cookie getCookie() {
		BasicClientCookie cookie = new BasicClientCookie(name, value);
		cookie.setDomain(domain);
		cookie.setPath(path);
		cookie.setExpiryDate(expiryDate);
		cookie.setSecure(secure);
		cookie.setVersion(version);
		return cookie;
	}
}
