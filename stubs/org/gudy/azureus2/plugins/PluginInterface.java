// Plain stand-in for the Vuze torrent core (PluginInterface): config, resource downloads and the plugin view of the downloads.
package org.gudy.azureus2.plugins;

import java.net.URL;
import java.util.List;

import org.gudy.azureus2.core3.config.COConfigurationManager;
import org.gudy.azureus2.core3.global.GlobalManager;
import org.gudy.azureus2.plugins.download.Download;
import org.gudy.azureus2.plugins.utils.resourcedownloader.ResourceDownloader;

public class PluginInterface {

	private final GlobalManager gm;

	public PluginInterface(GlobalManager gm) {
		this.gm = gm;
	}

	public PluginConfig getPluginconfig() {
		return new PluginConfig();
	}

	public Utilities getUtilities() {
		return new Utilities();
	}

	public DownloadManager getDownloadManager() {
		return new DownloadManager();
	}

	public static class PluginConfig {
		public void setCoreIntParameter(String key, int value) {
			COConfigurationManager.setParameter(key, value);
		}
	}

	public static class Utilities {
		public ResourceDownloaderFactory getResourceDownloaderFactory() {
			return new ResourceDownloaderFactory();
		}
	}

	public static class ResourceDownloaderFactory {
		public ResourceDownloader create(URL url) {
			// The downloader only opens the URL's stream, while Vuze's ResourceDownloader also
			// offers listeners and asynchronous download.
			return new ResourceDownloader(url);
		}
	}

	public class DownloadManager {
		public Download[] getDownloads() {
			List<org.gudy.azureus2.core3.download.DownloadManager> list = gm.getDownloadManagers();
			Download[] downloads = new Download[list.size()];
			for (int i = 0; i < downloads.length; i++) downloads[i] = new Download(list.get(i));
			return downloads;
		}
	}
}
