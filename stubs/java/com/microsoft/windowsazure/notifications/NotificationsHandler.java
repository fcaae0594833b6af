package com.microsoft.windowsazure.notifications;

import android.content.Context;
import android.os.Bundle;

/** Stand-in for a push notification service's handler base class. */
public abstract class NotificationsHandler {
	public abstract void onReceive(Context context, Bundle bundle);
}
