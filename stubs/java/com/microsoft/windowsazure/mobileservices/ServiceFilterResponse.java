package com.microsoft.windowsazure.mobileservices;

import org.apache.http.StatusLine;

/** Stand-in for a sign-in service client's HTTP response: its status line. */
public class ServiceFilterResponse {
	private final StatusLine status;

	public ServiceFilterResponse(StatusLine status) {
		this.status = status;
	}

	public StatusLine getStatus() {
		return status;
	}
}
