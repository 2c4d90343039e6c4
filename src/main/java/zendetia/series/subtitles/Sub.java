package zendetia.series.subtitles;

import java.util.Date;

/**
 * One downloadable subtitle: title, date (parsed and as shown) and archive or page URL.
 */
public class Sub {
	String title;
	String date_string;
	String url;
	Date date;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDate_string() {
		return date_string;
	}

	public void setDate_string(String date_string) {
		this.date_string = date_string;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}
}
