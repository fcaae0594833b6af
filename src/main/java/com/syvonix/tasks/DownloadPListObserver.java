/*
 * Callbacks for the settings plist download: its outcome and any I/O failure.
 */
package com.syvonix.tasks;

import java.io.IOException;

public interface DownloadPListObserver {
	void fetchedPList(Boolean fetched);
	void iOExceptionDuringDownload(IOException e);
}
