package zendetia.series.objects;

import java.util.ArrayList;

/**
 * The entries of an episode combo box and the one to select (the last viewed episode).
 */
public class EpisodesObject
{

	private ArrayList<String> lis = new ArrayList<String>();
	private String lastViewed = "";

	public ArrayList<String> getLis() { return lis; }
	public void setLis(ArrayList<String> lis) { this.lis = lis; }
	public String getLastViewed() { return lastViewed; }
	public void setLastViewed(String lastViewed) { this.lastViewed = lastViewed; }

}
