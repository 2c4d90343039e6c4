package zendetia.gui.objects;

import java.util.ArrayList;
import java.util.Date;

/*
 * This class will contain the RSS articles text and informations
 */
public class NewsItems implements Comparable<NewsItems> {

	/**
	 * Empty rather than null when the article has no image.
	 */
	private String imageLink="";
	
	private String newsLink;

	private String newsText;

	private String newsTitle;

	private String sourceDesk;

	private String sourceLink;

	private Date pubDate;

	private int ID;
	
	private ArrayList<String> Categories=new ArrayList<String>();


	/**
	 * Setter for publication date of the article
	 * @param pb
	 */
	public void setPubDate(Date pb){
		pubDate=pb;
	}
	
	/**
	 * Getter for publication date of the article
	 * @return the pub date
	 */
	public Date getPubDate(){
		return pubDate;
	}
	
	/**
	 * Set the article ID
	 * @param id
	 */
	public void setID(int id){
		ID=id;
	}
	
	/**
	 * Getter for the article ID
	 * @return
	 */
	public int getID(){
		return ID;
	}
	
	
	/**
	 * Setter for news link
	 * @param newsLink
	 */
	public void setNewsLink(String newsLink) {
		this.newsLink = newsLink;
	}

	/**
	 * Getter for news link
	 * @return
	 */
	public String getNewsLink() {
		return newsLink;
	}

	/**
	 * Setter for the news text
	 * @param newsText
	 */
	public void setNewsText(String newsText) {
		this.newsText = newsText;
	}

	/**
	 * Getter for the news text
	 * @return
	 */
	public String getNewsText() {
		return newsText;
	}

	/**
	 * Setter for the news title
	 * @param newsTitle
	 */
	public void setNewsTitle(String newsTitle) {
		this.newsTitle = newsTitle;
	}

	/**
	 * Getter for news title
	 * @return
	 */
	public String getNewsTitle() {
		return newsTitle;
	}

	/**
	 * Setter for the news description
	 * @param sourceDesk
	 */
	public void setSourceDesk(String sourceDesk) {
		this.sourceDesk = sourceDesk;
	}

	/**
	 * Getter for source description
	 * @return
	 */
	public String getSourceDesk() {
		return sourceDesk;
	}

	/**
	 * Setter for source link
	 * @param sourceLink
	 */
	public void setSourceLink(String sourceLink) {
		this.sourceLink = sourceLink;
	}

	/**
	 * Getter for the source link
	 * @return
	 */
	public String getSourceLink() {
		return sourceLink;
	}

	/**
	 * Set the image link contained in the article (if any)
	 */
	public void setImageLink(String img){
		imageLink=img;
	}

	/**
	 * Getter for the image link
	 * @return the image link
	 */
	public String getImageLink(){
		return imageLink;
	}

	/**
	 * Get Categories
	 * @return
	 */
	public ArrayList<String> getCategories() {
		// Returns the stored list itself, so changes made by callers show here.
		return Categories;
	}

	/**
	 * Set Categories
	 * @param categories
	 */
	public void setCategories(ArrayList<String> categories) {
		Categories = categories;
	}

	/**
	 * Orders by publication date, oldest first. Both dates must be non-null. Equal dates give 0.
	 */
	@Override
	public int compareTo(NewsItems o) {
		
		if(pubDate.after(o.getPubDate())){
			return 1;
		}else if(pubDate.before(o.getPubDate())){
			return -1;
		}else{
			return 0;
		}
	}
}
