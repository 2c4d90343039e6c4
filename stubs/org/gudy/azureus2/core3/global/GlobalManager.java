// Plain stand-in for the Vuze torrent core (GlobalManager): the list of downloads the core was given.
package org.gudy.azureus2.core3.global;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.gudy.azureus2.core3.download.DownloadManager;

public class GlobalManager {

	private final List<DownloadManager> managers = new CopyOnWriteArrayList<DownloadManager>();

	public List<DownloadManager> getDownloadManagers() {
		return new ArrayList<DownloadManager>(managers);
	}

	/** Adds the torrent saved in savePath; a torrent already added there is returned as it is. */
	public synchronized DownloadManager addDownloadManager(String torrentPath, String savePath) throws IOException {
		DownloadManager dm = new DownloadManager(torrentPath, savePath);
		for (DownloadManager m : managers)
		{
			if (m.getAbsoluteSaveLocation().equals(dm.getAbsoluteSaveLocation())) return m;
		}
		managers.add(dm);
		return dm;
	}

	public void removeDownloadManager(DownloadManager dm) {
		managers.remove(dm);
	}

	public void pauseDownload(DownloadManager dm) {
		dm.pause();
	}

	public void stopAllDownloads() {
		for (DownloadManager m : managers) m.pause();
	}

	public void startAllDownloads() {
		for (DownloadManager m : managers) m.resume();
	}

	public void resumeDownloads() {
		startAllDownloads();
	}

	public Stats getStats() {
		return new Stats();
	}

	public class Stats {
		public long getDataReceiveRate() {
			long rate = 0;
			for (DownloadManager m : managers) rate += m.getStats().getDataReceiveRate();
			return rate;
		}
	}
}
