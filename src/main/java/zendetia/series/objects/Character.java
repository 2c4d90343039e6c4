package zendetia.series.objects;

/**
 * An actor of a series: name, role played and picture URL.
 */
public class Character
{

	private String actor = "";
	private String name = "";
	private String imgURL = "";

	public String getActor() { return actor; }
	public void setActor(String actor) { this.actor = actor; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getImgURL() { return imgURL; }
	public void setImgURL(String imgURL) { this.imgURL = imgURL; }

}
