/*
 * Plain mutable holder for one parsed feed: its text metadata, publication date, source link, logo
 * link, URL, a validity flag, a list of error messages and two item lists, one of NewsItems and
 * one of NewsItemTorrent. Each getter returns the stored object itself, and each setter stores the
 * given reference. Callers therefore share these lists and can edit them in place.
 */
package zendetia.gui.objects;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

public class Feed {
	String feed_surname = "";
	String feed_address = "";
	
	String feed_description = "";
	/**
	 * Defaults to the moment the object is constructed, not to null.
	 */
	Date feed_pubDate = new Date();
	/**
	 * Starts as a bare scheme prefix rather than an empty string.
	 */
	String feed_sourceLink = "http://";
	/**
	 * Stays false until a caller passes true to setValidity.
	 */
	boolean validity = false;
	/**
	 * Null until setUrl is called, so readers must handle a missing URL.
	 */
	URL url = null;
	String logo_link = "";

	
	
	String feed_title = "";

	ArrayList<NewsItems> Raccolta = new ArrayList<NewsItems> ();
	
	ArrayList<NewsItemTorrent> Raccolta2 = new ArrayList<NewsItemTorrent> ();
	
	public ArrayList<NewsItemTorrent> getRaccolta2() {
		return Raccolta2;
	}
	public void setRaccolta2(ArrayList<NewsItemTorrent> raccolta) {
		Raccolta2 = raccolta;
	}
	/**
	 * Starts empty; setErrors swaps in a new list rather than copying entries.
	 */
	ArrayList<String> errors = new ArrayList<String>();
	
	
	public ArrayList<NewsItems> getRaccolta() {
		return Raccolta;
	}
	public void setRaccolta(ArrayList<NewsItems> raccolta) {
		Raccolta = raccolta;
	}
	public URL getUrl() {
		return url;
	}
	public void setUrl(URL url) {
		this.url = url;
	}
	public String getLogo_link() {
		return logo_link;
	}
	public void setLogo_link(String logo_link) {
		this.logo_link = logo_link;
	}
	public String getFeed_title() {
		return feed_title;
	}
	public void setFeed_title(String feed_title) {
		this.feed_title = feed_title;
	}
	public String getFeed_description() {
		return feed_description;
	}
	public void setFeed_description(String feed_description) {
		this.feed_description = feed_description;
	}
	public Date getFeed_pubDate() {
		return feed_pubDate;
	}
	public void setFeed_pubDate(Date feed_pubDate) {
		this.feed_pubDate = feed_pubDate;
	}
	public String getFeed_sourceLink() {
		return feed_sourceLink;
	}
	public void setFeed_sourceLink(String feed_sourceLink) {
		this.feed_sourceLink = feed_sourceLink;
	}
	public String getFeed_surname() {
		return feed_surname;
	}
	public void setFeed_surname(String feed_surname) {
		this.feed_surname = feed_surname;
	}
	public String getFeed_address() {
		return feed_address;
	}
	public void setFeed_address(String feed_address) {
		this.feed_address = feed_address;
	}
	public boolean isValidity() {
		return validity;
	}
	public void setValidity(boolean validity) {
		this.validity = validity;
	}
	public ArrayList<String> getErrors() {
		return errors;
	}
	public void setErrors(ArrayList<String> errors) {
		this.errors = errors;
	}
	
	
}
