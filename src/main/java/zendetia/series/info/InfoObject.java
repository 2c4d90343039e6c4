package zendetia.series.info;

/**
 * The overview of a series: the complete HTML page, the plain description and the image URL.
 */
public class InfoObject
{

	private String completeText = "";
	private String description = "";
	private String image = "";

	public String getCompleteText() { return completeText; }
	public void setCompleteText(String completeText) { this.completeText = completeText; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
	public String getImage() { return image; }
	public void setImage(String image) { this.image = image; }

}
