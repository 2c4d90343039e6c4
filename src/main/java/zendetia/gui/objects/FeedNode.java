package zendetia.gui.objects;

import zendetia.core.UI;
import zendetia.utils.EscapeCharacters;

import java.io.File;
import java.net.URL;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Feed class object.
 *
 */
public class FeedNode extends DefaultMutableTreeNode implements Comparable<FeedNode> {

	static final long serialVersionUID = 43250971215465050L;
	private URL address = null;			//feed address

	//Constructors and Set/Get methods
	/**
	 * Constructor setting user object to the one passed.
	 * 
	 * @param no
	 *            the user object.
	 */
	public FeedNode(String no) {
		super(no);
	}

	/**
	 * Gets the feed address.
	 * 
	 * @return the feed address.
	 */
	public URL getAddress() {
		return address;
	}

	/**
	 * Sets the feed address.
	 * 
	 * @param address
	 *           the feed address.
	 */
	public void setAddress(URL address) {
		this.address = address;
	}

	/**
	 * Compares a different feed object to this one by name, ignoring case.
	 * 
	 * @return a negative number, zero or a positive number as this node's name
	 *         sorts before, equal to or after the other one.
	 */ 
	public int compareTo(FeedNode o) {
		// Compares by toString(), which is the user object's text, so names that differ only in
		// case sort as equal.
		return this.toString().compareToIgnoreCase(o.toString());
	}

	/**
	 * Builds the expected icon file path from the program folder plus the suffix. It returns that
	 * path only if the file exists. Otherwise, or if anything throws, it returns an empty string,
	 * and a suffix not listed here gives the same result.
	 */
	public String getIcon(String suffix)
	{
		String icon = "";
		try {
			String extension = new StringBuilder(".").append(UI.node.get("SeriesIconType","jpg")).toString();
			String type = UI.node.get("SeriesTreeMode","Vertical Icons");
			String prefix = "/_icon_";
			String subfolder = new StringBuilder(String.valueOf(UI.programFolder)).append(suffix).toString();
			File f = null;
			// Example: suffix "SeriesIcons" with mode "Horizontal Icons" and the default type
			// gives programFolder + "SeriesIcons/_iconHR_" + escaped name + ".jpg". "Itasa Icons"
			// also forces ".png".
			if(suffix.equals("SeriesIcons")) {
				if(type.equals("Horizontal Icons"))
					prefix = "/_iconHR_";
				if(type.equals("Itasa Icons"))
				{
					extension = ".png"; 
					prefix = "/_iconIT_";
				}
				if(type.equals("Banners"))
					prefix = "/_iconBann_";
				f = new File(new StringBuilder(subfolder)
					.append(prefix).append(EscapeCharacters.escape(getUserObject().toString())).append(extension).toString());
			}
			else if(suffix.equals("BrowserIcons"))
			{
				// Browser icons are keyed by the escaped feed address rather than the name and
				// always end in ".ico", so the address must be set.
				f = new File(new StringBuilder(subfolder)
				.append(prefix).append(EscapeCharacters.escape(getAddress().toString())).append(".ico").toString());
			}
			else if(suffix.equals("MoviesIcons"))
			{
				extension = ".png";
				f = new File(new StringBuilder(subfolder).append("/")
					.append(EscapeCharacters.escape(getUserObject().toString())).append(extension).toString());
			}
			else if(suffix.equals("MusicIcons"))
			{
				extension = ".png";
				f = new File(new StringBuilder(subfolder).append("/")
					.append(EscapeCharacters.escape(getUserObject().toString())).append(extension).toString());
			}
			else if(suffix.equals("GamesIcons"))
			{
				extension = ".png";
				f = new File(new StringBuilder(subfolder).append("/")
					.append(EscapeCharacters.escape(getUserObject().toString())).append(extension).toString());
			}
			if(f.exists())
				icon = f.getPath();
		} catch (Exception e) { e.printStackTrace(); }
		return icon;
	}

}
