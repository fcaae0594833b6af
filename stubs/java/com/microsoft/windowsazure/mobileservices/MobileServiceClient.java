/*
 * Each invokeApi starts its own thread, which builds the request URL with URL-encoded query
 * parameters and then reports to the callback from that thread. A network failure gives only the
 * exception. A status outside 200–299 gives an exception holding the code and body, along with the
 * response. Otherwise the callback gets the parsed body.
 */
package com.microsoft.windowsazure.mobileservices;

import android.content.Context;
import android.util.Pair;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpVersion;
import org.apache.http.message.BasicStatusLine;

/**
 * Stand-in for a sign-in service client: each API call is an HTTP request, on a background thread,
 * to appUrl + "/api/" + api, so whatever server the app URL points at decides the answer.
 */
public class MobileServiceClient {
	private final String appUrl;
	private final String appKey;

	public MobileServiceClient(String appUrl, String appKey, Context context) throws MalformedURLException {
		new URL(appUrl);
		this.appUrl = appUrl;
		this.appKey = appKey;
	}

	public void invokeApi(String api, String httpMethod, List<Pair<String, String>> parameters, ApiJsonOperationCallback callback) {
		invokeApi(api, null, httpMethod, parameters, callback);
	}

	public void invokeApi(final String api, final JsonElement body, final String httpMethod,
			final List<Pair<String, String>> parameters, final ApiJsonOperationCallback callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				call(api, body, httpMethod, parameters, callback);
			}
		}).start();
	}

	private void call(String api, JsonElement body, String httpMethod, List<Pair<String, String>> parameters, ApiJsonOperationCallback callback) {
		int code;
		String text;
		ServiceFilterResponse response;
		try {
			StringBuilder url = new StringBuilder(appUrl.replaceAll("/+$", "")).append("/api/").append(api);
			char separator = '?';
			for (Pair<String, String> p : parameters) {
				url.append(separator).append(URLEncoder.encode(p.first, "UTF-8")).append('=').append(URLEncoder.encode(p.second, "UTF-8"));
				separator = '&';
			}
			HttpURLConnection conn = (HttpURLConnection) new URL(url.toString()).openConnection();
			conn.setRequestMethod(httpMethod);
			conn.setRequestProperty("X-ZUMO-APPLICATION", appKey);
			conn.setRequestProperty("Accept", "application/json");
			if (body != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/json");
				OutputStream out = conn.getOutputStream();
				out.write(body.toString().getBytes(StandardCharsets.UTF_8));
				out.close();
			}
			code = conn.getResponseCode();
			InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
			text = in == null ? "" : IOUtils.toString(in, StandardCharsets.UTF_8);
			response = new ServiceFilterResponse(new BasicStatusLine(HttpVersion.HTTP_1_1, code, conn.getResponseMessage()));
			conn.disconnect();
		} catch (IOException e) {
			callback.onCompleted(null, e, null);
			return;
		}
		if (code / 100 != 2) {
			callback.onCompleted(null, new Exception("HTTP " + code + ": " + text), response);
			return;
		}
		JsonElement json;
		try {
			json = JsonParser.parseString(text);
		} catch (JsonParseException e) {
			// A body that is not JSON reaches the caller as a JSON string.
			json = new JsonPrimitive(text);
		}
		callback.onCompleted(json, null, response);
	}
}
