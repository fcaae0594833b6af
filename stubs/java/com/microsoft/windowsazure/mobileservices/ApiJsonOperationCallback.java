package com.microsoft.windowsazure.mobileservices;

import com.google.gson.JsonElement;

/** Stand-in for a sign-in service client's API callback (see MobileServiceClient, a stand-in). */
public interface ApiJsonOperationCallback {
	void onCompleted(JsonElement jsonElement, Exception exception, ServiceFilterResponse response);
}
