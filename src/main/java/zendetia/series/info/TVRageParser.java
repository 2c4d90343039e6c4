package zendetia.series.info;

import zendetia.core.UI;
import zendetia.series.itasa.ItasaParser;
import zendetia.series.objects.Episode;
import zendetia.series.objects.Series;

import java.io.File;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.apache.xpath.CachedXPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * TVRage client (XML feeds): show search, show info and episode lists, cached as
 * SeriesXML/&lt;id&gt;_TVRageInfo.xml and SeriesXML/&lt;id&gt;_TVRageEpisodes.xml.
 */
public class TVRageParser
{

	static final String FEEDS = "http://services.tvrage.com/feeds/";

	/**
	 * Shows whose name matches: name, first year, TVRage id and status ("ongoing"/"ended").
	 */
	public static ArrayList<Series> getSeries(String name) throws Exception
	{
		ArrayList<Series> list = new ArrayList<Series>();
		Document doc = TVDBParser.parse(TVDBParser.open(FEEDS + "search.php?show=" + URLEncoder.encode(name, "UTF-8")));
		NodeList shows = new CachedXPathAPI().selectNodeList(doc, "/Results/show");
		for (int i = 0; i < shows.getLength(); i++)
		{
			Series s = new Series();
			s.setName(TVDBParser.text(shows.item(i), "name"));
			s.setYear(TVDBParser.text(shows.item(i), "started"));
			s.setId(TVDBParser.text(shows.item(i), "showid"));
			s.setStatus(normalizeStatus(TVDBParser.text(shows.item(i), "status")));
			list.add(s);
		}
		return list;
	}

	/**
	 * The TVRage id ([0]) and status ([1]) of a series: the show named exactly so, else the one
	 * Itasa records for itasaId, else the first match; "" and "ongoing" when none is found.
	 */
	public static ArrayList<String> getSeriesIDStatus(String name, String itasaId)
	{
		ArrayList<String> ids = new ArrayList<String>();
		try
		{
			ArrayList<Series> found = getSeries(name);
			Series chosen = found.isEmpty() ? null : found.get(0);
			String itasaTVRage = "";
			try
			{
				itasaTVRage = TVDBParser.text(ItasaParser.getApiDocument("shows/" + itasaId + "?"), "//show/id_tvrage");
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			boolean itasaFound = false;
			for (Series s : found)
			{
				if (s.getName().equalsIgnoreCase(name))
				{
					chosen = s;
					break;
				}
				if (!itasaFound && s.getId().equals(itasaTVRage))
				{
					chosen = s;
					itasaFound = true;
				}
			}
			if (chosen != null)
			{
				ids.add(chosen.getId());
				ids.add(chosen.getStatus());
				return ids;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		ids.add("");
		ids.add("ongoing");
		return ids;
	}

	/**
	 * The show record (Show/name, summary, image, status, network...) of a TVRage id.
	 */
	static Document getInfoDocument(String urlid, boolean refresh) throws Exception
	{
		return TVDBParser.load(FEEDS + "full_show_info.php?sid=" + urlid, new File(UI.programFolder + "SeriesXML/" + urlid + "_TVRageInfo.xml"), refresh);
	}

	/**
	 * Reads the status of every stored series with a TVRage id from TVRage again and saves it.
	 */
	public static void updateStatus() throws Exception
	{
		Connection conn = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "serial.db");
		try
		{
			ResultSet res = conn.createStatement().executeQuery("SELECT name,urlid FROM TVSerial WHERE urlid <> ''");
			PreparedStatement update = conn.prepareStatement("UPDATE TVSerial SET status = ? WHERE name = ?");
			while (res.next())
			{
				try
				{
					String status = TVDBParser.text(getInfoDocument(res.getString(2), true), "/Show/status");
					update.setString(1, normalizeStatus(status));
					update.setString(2, res.getString(1));
					update.executeUpdate();
				}
				catch (Exception e)
				{
					System.out.println("(TVRage) cannot update " + res.getString(1) + ": " + e.getMessage());
				}
			}
			update.close();
		}
		finally
		{
			conn.close();
		}
	}

	/**
	 * "ended" for ended or canceled shows, "ongoing" otherwise.
	 */
	static String normalizeStatus(String status)
	{
		status = status.toLowerCase();
		return status.contains("ended") || status.contains("canceled") ? "ended" : "ongoing";
	}

	/**
	 * The absolute number (epnum) of an episode ("2x05") of a TVRage show.
	 */
	public static String getAbsoluteNumber(String code, String id, boolean refresh) throws Exception
	{
		String[] parts = code.split("x");
		Document doc = getEpisodeDocument(id, refresh);
		String number = TVDBParser.text(doc, "/Show/Episodelist/Season[@no='" + Integer.parseInt(parts[0]) + "']/episode[number(seasonnum)=" + Integer.parseInt(parts[1]) + "]/epnum");
		if (number.length() == 0) throw new Exception(code + " not found");
		return number;
	}

	static Document getEpisodeDocument(String urlid, boolean refresh) throws Exception
	{
		return TVDBParser.load(FEEDS + "episode_list.php?sid=" + urlid, new File(UI.programFolder + "SeriesXML/" + urlid + "_TVRageEpisodes.xml"), refresh);
	}

	/**
	 * The episodes of a stored series, by its TVRage id; empty when they cannot be read.
	 */
	public ArrayList<Episode> getEpisodeList(String seriesName, boolean refresh)
	{
		try
		{
			return getFastEpisodeList(TVDBParser.getSeriesColumns(seriesName, "urlid")[0], refresh);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return new ArrayList<Episode>();
		}
	}

	/**
	 * The episodes of a TVRage id in season order, then the specials ("0x01"...); empty when they
	 * cannot be read.
	 */
	public ArrayList<Episode> getFastEpisodeList(String urlid, boolean refresh)
	{
		ArrayList<Episode> list = new ArrayList<Episode>();
		try
		{
			CachedXPathAPI cxp = new CachedXPathAPI();
			NodeList nodes = cxp.selectNodeList(getEpisodeDocument(urlid, refresh), "/Show/Episodelist/Season/episode | /Show/Episodelist/Special/episode");
			int special = 0;
			for (int i = 0; i < nodes.getLength(); i++)
			{
				Node n = nodes.item(i);
				Episode ep = new Episode();
				boolean isSpecial = n.getParentNode().getNodeName().equals("Special");
				if (isSpecial)
					ep.setIdNumber("0x" + String.format("%02d", ++special));
				else
					ep.setIdNumber(Integer.parseInt(((Element) n.getParentNode()).getAttribute("no")) + "x" + String.format("%02d", Integer.parseInt(TVDBParser.text(n, "seasonnum"))));
				ep.setSpecial(isSpecial);
				ep.setEpisodeName(TVDBParser.text(n, "title"));
				ep.setAirdate(TVDBParser.text(n, "airdate"));
				ep.setLink(TVDBParser.text(n, "link"));
				ep.setScreen(TVDBParser.text(n, "screencap"));
				ep.setDescription(TVDBParser.text(n, "summary"));
				ep.setRating(TVDBParser.text(n, "rating"));
				list.add(ep);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * One episode ("2x05") of a TVRage id.
	 */
	public Episode getEpisode(String code, String id) throws Exception
	{
		return TVDBParser.find(getFastEpisodeList(id, false), code);
	}

}
