// Plain stand-in for the Vuze torrent core (ResourceDownloader): reads a .torrent from its URL.
package org.gudy.azureus2.plugins.utils.resourcedownloader;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class ResourceDownloader {

	private final URL url;

	public ResourceDownloader(URL url) {
		this.url = url;
	}

	public InputStream download() throws IOException {
		return url.openStream();
	}
}
