package zendetia.series.subtitles;

import org.w3c.dom.NodeList;

/**
 * Files of an ItaSA folder: titles and dates ("dd MMM yyyy HH:mm", Locale.US) last listed first,
 * and the page links (@href nodes) in page order, that is reversed against the titles.
 */
public class Subtitle {
	final Object[] title;
	final Object[] date;
	final NodeList subs_pages;

	public Subtitle(Object[] title, Object[] date, NodeList subs_pages) {
		this.title = title;
		this.date = date;
		this.subs_pages = subs_pages;
	}

	public Object[] getTitle() {
		return title;
	}

	public Object[] getDate() {
		return date;
	}

	public NodeList getSubs_pages() {
		return subs_pages;
	}
}
