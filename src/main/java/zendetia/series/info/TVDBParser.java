package zendetia.series.info;

import zendetia.core.UI;
import zendetia.series.TVSeriesTab;
import zendetia.series.itasa.ItasaParser;
import zendetia.series.objects.Episode;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xpath.CachedXPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * TheTVDB client (XML API): series ids by name or Itasa id, and the full series record with its
 * episodes, cached as SeriesXML/&lt;tvdb id&gt;_&lt;language&gt;.xml.
 */
public class TVDBParser
{

	static final String API = "http://thetvdb.com/YOUR_TVDB_API_KEY/series/";
	static final String BANNERS = "http://www.thetvdb.com/banners/";

	/**
	 * The TVDB id of a series: the one Itasa records for itasaId, else the first TVDB match of the
	 * name that first aired in year (any year when empty).
	 * @throws Exception when no series is found
	 */
	public static String getSeriesID(String name, String itasaId, String year) throws Exception
	{
		if (itasaId != null && itasaId.length() != 0 && !itasaId.equals("-1"))
		{
			try
			{
				String id = text(ItasaParser.getApiDocument("shows/" + itasaId + "?"), "//show/id_tvdb");
				if (id.length() != 0 && !id.equals("0")) return id;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		Document doc = parse(open("http://thetvdb.com/api/GetSeries.php?seriesname=" + URLEncoder.encode(name, "UTF-8")));
		NodeList series = new CachedXPathAPI().selectNodeList(doc, "/Data/Series");
		for (int i = 0; i < series.getLength(); i++)
		{
			if (year == null || year.length() == 0 || text(series.item(i), "FirstAired").startsWith(year))
				return text(series.item(i), "seriesid");
		}
		throw new Exception("TVDB: " + name + " not found");
	}

	/** The TVDB language that a series' language stands for: "DEFAULT" (or none) is SeriesInfoLanguage. */
	public static String language(String lang)
	{
		return lang == null || lang.equals("DEFAULT") ? UI.node.get("SeriesInfoLanguage", "en") : lang;
	}

	/**
	 * The full record of a series (Data/Series and Data/Episode) in a language, "DEFAULT" being
	 * SeriesInfoLanguage. refresh downloads it again; cacheOnly reads only the cached file.
	 */
	public static Document getDocument(String id, String lang, boolean refresh, boolean cacheOnly) throws Exception
	{
		lang = language(lang);
		File cache = new File(UI.programFolder + "SeriesXML/" + id + "_" + lang + ".xml");
		if (cacheOnly) return parse(cache.toURI().toURL().openStream());
		return load(API + id + "/all/" + lang + ".xml", cache, refresh);
	}

	/**
	 * The episodes of a series sorted by season and number, specials (season 0) first; empty when
	 * they cannot be read.
	 */
	public ArrayList<Episode> getTVDBEpisodes(String id, String lang)
	{
		ArrayList<Episode> list = new ArrayList<Episode>();
		try
		{
			NodeList nodes = new CachedXPathAPI().selectNodeList(getDocument(id, lang, false, false), "/Data/Episode");
			for (int i = 0; i < nodes.getLength(); i++)
			{
				Node n = nodes.item(i);
				Episode ep = new Episode();
				int season = Integer.parseInt(text(n, "SeasonNumber"));
				ep.setIdNumber(season + "x" + String.format("%02d", Integer.parseInt(text(n, "EpisodeNumber"))));
				ep.setSpecial(season == 0);
				ep.setEpisodeName(text(n, "EpisodeName"));
				ep.setAirdate(text(n, "FirstAired"));
				ep.setDescription(text(n, "Overview"));
				if (text(n, "filename").length() != 0) ep.setScreen(BANNERS + text(n, "filename"));
				ep.setLink("http://thetvdb.com/?tab=episode&seriesid=" + id + "&id=" + text(n, "id"));
				ep.setDirector(list(text(n, "Director")));
				ep.setGuestStars(list(text(n, "GuestStars")));
				ep.setWriter(list(text(n, "Writer")));
				ep.setRating(text(n, "Rating"));
				list.add(ep);
			}
			Collections.sort(list, new Comparator<Episode>()
			{
				public int compare(Episode a, Episode b)
				{
					return number(a.getIdNumber()) - number(b.getIdNumber());
				}
			});
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * The episodes of a stored series, by its tvdbcode and language.
	 */
	public ArrayList<Episode> getEpisodeList(String seriesName) throws Exception
	{
		String[] row = getSeriesColumns(seriesName, "tvdbcode,language");
		return getTVDBEpisodes(row[0], row[1]);
	}

	/**
	 * One episode ("2x05") of a series.
	 */
	public Episode getEpisode(String code, String id) throws Exception
	{
		return find(getTVDBEpisodes(id, "DEFAULT"), code);
	}

	static Episode find(ArrayList<Episode> episodes, String code) throws Exception
	{
		for (Episode ep : episodes)
			if (ep.getIdNumber().equals(code)) return ep;
		throw new Exception(code + " not found");
	}

	/** "2x05" as 2005, for sorting. */
	static int number(String code)
	{
		String[] parts = code.split("x");
		return Integer.parseInt(parts[0]) * 1000 + Integer.parseInt(parts[1]);
	}

	/** TVDB lists such as "|a|b|" as "a, b". */
	static String list(String value)
	{
		return value.replaceAll("^\\||\\|$", "").replace("|", ", ");
	}

	/**
	 * Columns of the TVSerial row of a series, as Strings.
	 */
	static String[] getSeriesColumns(String seriesName, String columns) throws Exception
	{
		Connection conn = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "serial.db");
		try
		{
			PreparedStatement query = conn.prepareStatement("SELECT " + columns + " FROM TVSerial WHERE name = ?");
			query.setString(1, seriesName);
			ResultSet res = query.executeQuery();
			if (!res.next()) throw new Exception(seriesName + " not found");
			String[] row = new String[res.getMetaData().getColumnCount()];
			for (int i = 0; i < row.length; i++) row[i] = res.getString(i + 1);
			return row;
		}
		finally
		{
			conn.close();
		}
	}

	/**
	 * The document at url, through the cache file: it is downloaded again when refresh is set,
	 * when it is missing or older than SerialCacheTime; a failed download falls back on the cache.
	 */
	static Document load(String url, File cache, boolean refresh) throws Exception
	{
		boolean old = System.currentTimeMillis() - cache.lastModified() > TVSeriesTab.cacheTime;
		if (cache.exists() && !refresh && !old) return parse(cache.toURI().toURL().openStream());
		try
		{
			Document doc = parse(open(url));
			cache.getParentFile().mkdirs();
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(cache));
			return doc;
		}
		catch (Exception e)
		{
			if (!cache.exists()) throw e;
			return parse(cache.toURI().toURL().openStream());
		}
	}

	static InputStream open(String url) throws Exception
	{
		URLConnection con = new URL(url).openConnection();
		con.setConnectTimeout(15000);
		con.setReadTimeout(30000);
		return con.getInputStream();
	}

	/** Parses and closes the stream, resolving no external entities. */
	static Document parse(InputStream in) throws Exception
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setExpandEntityReferences(false);
			return factory.newDocumentBuilder().parse(in);
		}
		finally
		{
			in.close();
		}
	}

	/** Trimmed text at path under n; "" when there is none. */
	static String text(Node n, String path) throws Exception
	{
		Node t = new CachedXPathAPI().selectSingleNode(n, path);
		return t == null ? "" : t.getTextContent().trim();
	}

}
