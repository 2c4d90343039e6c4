// Plain stand-in for the Vuze torrent core (DownloadManagerListener).
package org.gudy.azureus2.core3.download;

import org.gudy.azureus2.core3.disk.DiskManagerFileInfo;

public interface DownloadManagerListener {

	void stateChanged(DownloadManager manager, int state);

	void downloadComplete(DownloadManager manager);

	/**
	 * This stub's DownloadManager never calls this, unlike Vuze's.
	 */
	void completionChanged(DownloadManager manager, boolean completed);

	void positionChanged(DownloadManager download, int oldPosition, int newPosition);

	void filePriorityChanged(DownloadManager download, DiskManagerFileInfo file);
}
