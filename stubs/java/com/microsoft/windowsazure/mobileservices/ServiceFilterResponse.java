package com.microsoft.windowsazure.mobileservices;

import org.apache.http.StatusLine;

/** Stand-in for a sign-in service client's HTTP response: status line and body text. */
public class ServiceFilterResponse {
	private final StatusLine status;
	private final String content;

	public ServiceFilterResponse(StatusLine status, String content) {
		this.status = status;
		this.content = content;
	}

	public StatusLine getStatus() {
		return status;
	}

	public String getContent() {
		return content;
	}
}
