package zendetia.series.subtitles;

import java.net.URL;

/**
 * A season or category folder of a subtitle site. Sorting uses the number string, so
 * "stagione03" sorts after "stagione02" and "extra..." entries.
 */
public class SeasonRepository implements Comparable<SeasonRepository> {
	String season;
	URL url;
	String number = "";

	public String getSeason() {
		return season;
	}

	public void setSeason(String season) {
		this.season = season;
	}

	public URL getUrl() {
		return url;
	}

	public void setUrl(URL url) {
		this.url = url;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public int compareTo(SeasonRepository o) {
		return number.compareTo(o.number);
	}
}
