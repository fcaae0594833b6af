/*
 * Receives the downloaded notification settings text, empty unless a 200 response arrived.
 */
package com.syvonix.tasks;

public interface DownloadNotificationSettingsObserver {
	void fetchedNotificationSettings(String notificationsString);
}
