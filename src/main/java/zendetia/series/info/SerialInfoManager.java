/*
 * Thread that stores the series ids on the browser and tries the overview sources in turn until
 * one succeeds. It then sets the resulting page, or a fixed not-available page, on the browser and
 * shows it through the Swing event thread.
 */
package zendetia.series.info;

import zendetia.core.UI;
import zendetia.series.objects.SerialBrowser;

import javax.swing.SwingUtilities;

/**
 * Fetches the overview of a series (source SeriesOverview first, then the others), shows it in
 * the series browser and fills the browser's summary, ids, description and image.
 */
public class SerialInfoManager extends Thread
{

	private final String itasaId, name, tvrageId, tvdbId, lang;
	private final SerialBrowser brow;

	public SerialInfoManager(String itasaId, String name, SerialBrowser brow, String tvrageId, String tvdbId, String lang)
	{
		this.itasaId = itasaId;
		this.name = name;
		this.brow = brow;
		this.tvrageId = tvrageId;
		this.tvdbId = tvdbId;
		this.lang = lang;
	}

	public void run()
	{
		brow.setUrlid(tvrageId);
		brow.setIdItasa(itasaId);
		String[] sources = { "TVRage", "TVDB", "Itasa" };
		String first = UI.node.get("SeriesOverview", "TVRage");
		String html = "<html><body><p align=\"center\"><font face=\"Arial\" size=\"18\">Series info not available</font></p></body></html>";
		// Step -1 tries the SeriesOverview source and later steps skip it, so with TVDB preferred
		// the order is TVDB, TVRage, Itasa.
		for (int i = -1; i < sources.length; i++)
		{
			String source = i == -1 ? first : sources[i];
			if (i != -1 && source.equals(first)) continue;
			try
			{
				InfoObject io = new SerialInfo().getInfo(tvrageId, source, itasaId, tvdbId, false, lang);
				html = io.getCompleteText();
				brow.setDescription(io.getDescription());
				brow.setImage(io.getImage());
				break;
			}
			catch (Exception e)
			{
				System.out.println("(SerialInfoManager) " + name + ", " + source + ": " + e.getMessage());
			}
		}
		// When every source fails, the fallback page is used and the description and image are
		// left unchanged.
		brow.setSb(html);
		final String page = html;
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				brow.setHTMLContent(page);
			}
		});
	}

}
