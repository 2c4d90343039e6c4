// Plain stand-in for the Vuze torrent core (DownloadManager): one torrent with its state, size, save location and stats.
// It downloads nothing: a torrent whose files are already in the save location completes after the check.
package org.gudy.azureus2.core3.download;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class DownloadManager {

	public static final int STATE_WAITING = 0, STATE_CHECKING = 30, STATE_DOWNLOADING = 50, STATE_SEEDING = 60, STATE_STOPPED = 70;
	static final long CHECK_TIME = 1000;

	private final File saveLocation;
	private final String name;
	private final Map<File, Long> files = new LinkedHashMap<File, Long>();
	private final List<DownloadManagerListener> listeners = new CopyOnWriteArrayList<DownloadManagerListener>();
	private volatile int state = STATE_WAITING;
	private volatile boolean complete;

	public DownloadManager(String torrentPath, String savePath) throws IOException {
		byte[] data = Files.readAllBytes(new File(torrentPath).toPath());
		Map<?, ?> info = (Map<?, ?>) ((Map<?, ?>) new Bencode(data).read()).get("info");
		name = text(info.get("name"));
		saveLocation = new File(savePath, name);
		if (info.get("files") == null)
		{
			files.put(saveLocation, (Long) info.get("length"));
		}
		else
		{
			for (Object o : (List<?>) info.get("files"))
			{
				File f = saveLocation;
				for (Object part : (List<?>) ((Map<?, ?>) o).get("path")) f = new File(f, text(part));
				files.put(f, (Long) ((Map<?, ?>) o).get("length"));
			}
		}
	}

	private static String text(Object bytes) {
		return new String((byte[]) bytes, StandardCharsets.UTF_8);
	}

	public int getState() {
		return state;
	}

	public String getDisplayName() {
		return name;
	}

	/**
	 * includeDND is ignored here, while in Vuze it decides whether do-not-download files count
	 * toward completion.
	 */
	public boolean isDownloadComplete(boolean includeDND) {
		return complete;
	}

	public long getSize() {
		long size = 0;
		for (long l : files.values()) size += l;
		return size;
	}

	public Stats getStats() {
		return new Stats();
	}

	/**
	 * Fixed at 0 here, as is getNbPeers, because this stub joins no swarm, while Vuze counts the
	 * connected seeds.
	 */
	public int getNbSeeds() {
		return 0;
	}

	public int getNbPeers() {
		return 0;
	}

	public String getErrorDetails() {
		return "";
	}

	public File getAbsoluteSaveLocation() {
		return saveLocation;
	}

	public void pause() {
		setState(STATE_STOPPED);
	}

	public void initialize() {
		if (!complete) setState(STATE_WAITING);
	}

	/** Checks the files in the save location, as a client does after adding or resuming a torrent. */
	public void resume() {
		if (complete) setState(STATE_SEEDING);
		if (complete || state == STATE_CHECKING) return;
		setState(STATE_CHECKING);
		Thread check = new Thread(new Runnable() {
			public void run() {
				try
				{
					Thread.sleep(CHECK_TIME);
				}
				catch (InterruptedException e)
				{
				}
				// Vuze hashes every piece, but this stub waits CHECK_TIME and then compares the
				// total on-disk length with the torrent size, each file capped at its torrent
				// length, so files of the right size complete whatever bytes they hold.
				if (bytesPresent() == getSize())
				{
					complete = true;
					setState(STATE_SEEDING);
					for (DownloadManagerListener l : listeners) l.downloadComplete(DownloadManager.this);
				}
				else setState(STATE_DOWNLOADING);
			}
		});
		check.setDaemon(true);
		check.start();
	}

	/** Tells the new listener the current state, then starts the check of a waiting torrent. */
	public void addListener(DownloadManagerListener l) {
		listeners.add(l);
		l.stateChanged(this, state);
		if (state == STATE_WAITING) resume();
	}

	void setState(int s) {
		state = s;
		for (DownloadManagerListener l : listeners) l.stateChanged(this, s);
	}

	long bytesPresent() {
		long present = 0;
		for (Map.Entry<File, Long> e : files.entrySet())
		{
			if (e.getKey().isFile()) present += Math.min(e.getKey().length(), e.getValue());
		}
		return present;
	}

	public class Stats {
		public int getCompleted() {
			return complete ? 1000 : (int) (bytesPresent() * 1000 / Math.max(1, getSize()));
		}

		public long getETA() {
			return -1;
		}

		public long getDataReceiveRate() {
			// Always 0 here, unlike Vuze's measured rate.
			return 0;
		}
	}

	/** Reader of bencoded data: dictionaries, lists, integers and byte strings. */
	static class Bencode {
		private final byte[] b;
		private int p;

		Bencode(byte[] data) {
			b = data;
		}

		Object read() {
			char c = (char) b[p];
			if (c == 'd' || c == 'l')
			{
				p++;
				Map<String, Object> map = new LinkedHashMap<String, Object>();
				List<Object> list = new ArrayList<Object>();
				while (b[p] != 'e')
				{
					if (c == 'd') map.put(text(read()), read());
					else list.add(read());
				}
				p++;
				return c == 'd' ? map : list;
			}
			int end = p;
			while (b[end] != (c == 'i' ? 'e' : ':')) end++;
			if (c == 'i')
			{
				long v = Long.parseLong(new String(b, p + 1, end - p - 1, StandardCharsets.US_ASCII));
				p = end + 1;
				return v;
			}
			int len = Integer.parseInt(new String(b, p, end - p, StandardCharsets.US_ASCII));
			p = end + 1 + len;
			return java.util.Arrays.copyOfRange(b, end + 1, p);
		}
	}
}
