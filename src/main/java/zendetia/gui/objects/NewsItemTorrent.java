package zendetia.gui.objects;

/**
 * A torrent feed article: a news item with seeds, leeches and the file size in bytes.
 */
public class NewsItemTorrent extends NewsItems {

	private String seeds = "";
	private String leeches = "";
	private String filesize = "";

	public String getSeeds() {
		return seeds;
	}

	public void setSeeds(String seeds) {
		this.seeds = seeds;
	}

	public String getLeeches() {
		return leeches;
	}

	public void setLeeches(String leeches) {
		this.leeches = leeches;
	}

	public String getFilesize() {
		return filesize;
	}

	public void setFilesize(String filesize) {
		this.filesize = filesize;
	}
}
