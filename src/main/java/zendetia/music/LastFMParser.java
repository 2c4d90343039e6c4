package zendetia.music;

import zendetia.core.UI;
import zendetia.utils.EscapeCharacters;

import java.io.File;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerException;

import org.apache.commons.io.FileUtils;
import org.apache.xpath.CachedXPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Last.fm web service client (API 2.0, XML answers). Each answer is cached as a file in
 * MusicXML/<artist id, or the name when there is no id>/ and fetched again once it is older than
 * MusicCacheTime, or when refresh is true.
 */
public class LastFMParser {

	/** The Last.fm API key of the program; requests are refused without one. */
	static final String API_KEY = "";
	static final String API_URL = "http://ws.audioscrobbler.com/2.0/?api_key=" + API_KEY + "&method=";

	private final CachedXPathAPI cxp = new CachedXPathAPI();

	/** The artist.getinfo answer: url, bio/summary, image[@size], tags/tag. */
	public Document getDocument(String artistId, String artistName, boolean refresh) throws Exception {
		return load("artist.getinfo" + artistQuery(artistId, artistName), artistFolder(artistId, artistName), "artist.xml", refresh);
	}

	/** The top albums; the large cover of each is saved as <album id or escaped title>.jpg. */
	public List<Album> getAlbums(String artistId, String artistName, boolean refresh) throws Exception {
		File folder = artistFolder(artistId, artistName);
		NodeList nodes = cxp.selectNodeList(load("artist.gettopalbums" + artistQuery(artistId, artistName), folder, "albums.xml", refresh), "/lfm/topalbums/album");
		List<Album> albums = new ArrayList<Album>();
		for (int i = 0; i < nodes.getLength(); i++) {
			Album a = readAlbum(nodes.item(i), "large");
			File cover = new File(folder, albumFile(a.id, a.title) + ".jpg");
			try {
				if (!cover.exists() && a.cover_large.length() != 0)
					FileUtils.copyURLToFile(new URL(a.cover_large), cover, 20000, 20000);
			} catch (Exception e) {
				e.printStackTrace();
			}
			albums.add(a);
		}
		return albums;
	}

	/** An album with its release date and tracks, found by id or else by title; null if Last.fm has none. */
	public Album getAlbum(String albumId, String albumTitle, String artistId, String artistName, boolean refresh) throws Exception {
		String query = albumId.length() != 0 ? "&mbid=" + enc(albumId) : "&artist=" + enc(artistName) + "&album=" + enc(albumTitle);
		Document doc = load("album.getinfo" + query, artistFolder(artistId, artistName), "album_" + albumFile(albumId, albumTitle) + ".xml", refresh);
		Node n = cxp.selectSingleNode(doc, "/lfm/album");
		if (n == null)
			return null;
		Album a = readAlbum(n, "extralarge");
		a.releasedate = text(n, "releasedate");
		a.tracks = readTracks(n, "tracks/track");
		return a;
	}

	/** The top tracks of the artist. */
	public List<Track> getTracks(String artistId, String artistName, boolean refresh) throws Exception {
		return readTracks(load("artist.gettoptracks" + artistQuery(artistId, artistName), artistFolder(artistId, artistName), "tracks.xml", refresh), "/lfm/toptracks/track");
	}

	/** Text of the node at path under n, trimmed; "" when there is none. */
	String text(Node n, String path) throws TransformerException {
		Node t = cxp.selectSingleNode(n, path);
		return t == null ? "" : t.getTextContent().trim();
	}

	private Album readAlbum(Node n, String coverSize) throws TransformerException {
		Album a = new Album();
		a.id = text(n, "mbid");
		a.title = text(n, "name");
		a.cover_large = text(n, "image[@size=\"" + coverSize + "\"]");
		return a;
	}

	private ArrayList<Track> readTracks(Node root, String path) throws TransformerException {
		ArrayList<Track> tracks = new ArrayList<Track>();
		NodeList nodes = cxp.selectNodeList(root, path);
		for (int i = 0; i < nodes.getLength(); i++) {
			Track t = new Track();
			t.name = text(nodes.item(i), "name");
			t.duration = text(nodes.item(i), "duration");
			tracks.add(t);
		}
		return tracks;
	}

	private Document load(String method, File folder, String file, boolean refresh) throws Exception {
		File cache = new File(folder, file);
		// A missing file is always fetched, also when the cache is kept "Forever".
		if (refresh || !cache.exists() || System.currentTimeMillis() - cache.lastModified() > Long.parseLong(UI.node.get("MusicCacheTime", "86400000")))
			FileUtils.copyURLToFile(new URL(API_URL + method), cache, 20000, 20000);
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(cache);
	}

	static File artistFolder(String artistId, String artistName) {
		return new File(UI.programFolder + "MusicXML/" + (artistId.length() == 0 ? artistName : artistId));
	}

	private static String artistQuery(String artistId, String artistName) throws Exception {
		return artistId.length() != 0 ? "&mbid=" + enc(artistId) : "&artist=" + enc(artistName);
	}

	private static String albumFile(String albumId, String albumTitle) {
		return albumId.length() != 0 ? albumId : EscapeCharacters.escape(albumTitle);
	}

	private static String enc(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8");
	}
}
