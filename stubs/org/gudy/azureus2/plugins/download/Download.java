// Plain stand-in for the Vuze torrent core (plugin Download): a view of one core download.
package org.gudy.azureus2.plugins.download;

import org.gudy.azureus2.core3.download.DownloadManager;

public class Download {

	public static final int ST_DOWNLOADING = 4, ST_SEEDING = 5, ST_STOPPED = 7;
	private final DownloadManager dm;

	public Download(DownloadManager dm) {
		this.dm = dm;
	}

	public boolean isComplete(boolean includeDND) {
		return dm.isDownloadComplete(includeDND);
	}

	public int getState() {
		if (dm.getState() == DownloadManager.STATE_STOPPED) return ST_STOPPED;
		return dm.isDownloadComplete(false) ? ST_SEEDING : ST_DOWNLOADING;
	}
}
