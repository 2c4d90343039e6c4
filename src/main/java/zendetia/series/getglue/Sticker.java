/*
 * Immutable serializable record of one sticker: the constructor sets its key, title, description
 * and image URL once, and the getters only read them back.
 */
package zendetia.series.getglue;

import java.io.Serializable;

/**
 * A GetGlue sticker, saved to "GetGlue Stickers/dat/&lt;key&gt;.dat" once unlocked.
 */
public class Sticker implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String key;
	private final String title;
	private final String description;
	/**
	 * The sticker window opens this as a URL, so the image is shown only when it holds an absolute
	 * URL.
	 */
	private final String imageStreamUrl;

	public Sticker(String key, String title, String description, String imageStreamUrl)
	{
		this.key = key;
		this.title = title;
		this.description = description;
		this.imageStreamUrl = imageStreamUrl;
	}

	public String getKey()
	{
		return key;
	}

	public String getTitle()
	{
		return title;
	}

	public String getDescription()
	{
		return description;
	}

	public String getImageStreamUrl()
	{
		return imageStreamUrl;
	}
}
