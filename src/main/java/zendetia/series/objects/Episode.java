/*
 * Plain holder for one episode's data, with a getter and setter per field and no other logic.
 */
package zendetia.series.objects;

/**
 * One episode of a series as read from TVRage or TVDB. The id number is a "1x05"-style code.
 */
public class Episode
{

	/**
	 * Every text field starts as "", so a field never set reads back as empty text rather than
	 * null; only passing null to a setter yields null.
	 */
	private String idNumber = "";
	private String episodeName = "";
	private String airdate = "";
	private String description = "";
	private String screen = "";
	private String link = "";
	private String director = "";
	private String guestStars = "";
	private String writer = "";
	private String rating = "";
	/**
	 * False unless setSpecial is called.
	 */
	private boolean special;

	public String getIdNumber() { return idNumber; }
	public void setIdNumber(String idNumber) { this.idNumber = idNumber; }
	public String getEpisodeName() { return episodeName; }
	public void setEpisodeName(String episodeName) { this.episodeName = episodeName; }
	public String getAirdate() { return airdate; }
	public void setAirdate(String airdate) { this.airdate = airdate; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
	public String getScreen() { return screen; }
	public void setScreen(String screen) { this.screen = screen; }
	public String getLink() { return link; }
	public void setLink(String link) { this.link = link; }
	public String getDirector() { return director; }
	public void setDirector(String director) { this.director = director; }
	public String getGuestStars() { return guestStars; }
	public void setGuestStars(String guestStars) { this.guestStars = guestStars; }
	public String getWriter() { return writer; }
	public void setWriter(String writer) { this.writer = writer; }
	public String getRating() { return rating; }
	public void setRating(String rating) { this.rating = rating; }
	public boolean isSpecial() { return special; }
	public void setSpecial(boolean special) { this.special = special; }

}
