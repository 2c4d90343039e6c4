package zendetia.movies;

import zendetia.core.UI;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Client of the TMDb v3 API. Movie documents are cached in MoviesXML/<id>_<language>.xml for
 * MovieCacheTime milliseconds.
 */
public class MovieDBParser {
	static final String API = "http://api.themoviedb.org/3/";
	/** The program's TMDb v3 api key; none is known, so the requests carry an empty one. */
	static final String KEY = "";

	public static String getMovieUrl(String id, String lang) {
		return API + "movie/" + id + "?api_key=" + KEY + "&language=" + lang + "&append_to_response=casts";
	}

	public static String getImageUrl(String id) {
		return API + "movie/" + id + "/images?api_key=" + KEY;
	}

	public static String getTrailerUrl(String id, String lang) {
		return API + "movie/" + id + "/trailers?api_key=" + KEY + "&language=" + lang;
	}

	static String getSearchUrl(String title, String lang) throws Exception {
		return API + "search/movie?api_key=" + KEY + "&language=" + lang + "&query=" + URLEncoder.encode(title, "UTF-8");
	}

	/**
	 * Base of the image addresses; a size ("w185", "original") and the file path follow it.
	 */
	public static String getImagesURL() {
		return "http://image.tmdb.org/t/p/";
	}

	public static JSONObject getJson(String url) throws Exception {
		return parse(download(url));
	}

	/**
	 * Reads the movie document from the cache, downloading it again when missing, older than
	 * MovieCacheTime or when refresh is set. A failed download falls back to an existing copy.
	 */
	public static JSONObject getCachedJson(String url, String movieId, String lang, boolean refresh) throws Exception {
		File folder = new File(UI.programFolder + "MoviesXML");
		folder.mkdirs();
		File f = new File(folder, movieId + "_" + lang + ".xml");
		long maxAge = Long.parseLong(UI.node.get("MovieCacheTime", "604800000"));
		if (refresh || !f.exists() || System.currentTimeMillis() - f.lastModified() > maxAge) {
			try {
				FileUtils.writeStringToFile(f, download(url), "UTF-8");
			} catch (Exception e) {
				if (!f.exists())
					throw e;
			}
		}
		return parse(FileUtils.readFileToString(f, "UTF-8"));
	}

	static JSONObject parse(String json) throws Exception {
		return (JSONObject) new JSONParser().parse(json);
	}

	private static String download(String url) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setRequestProperty("Accept", "application/json");
		con.setConnectTimeout(15000);
		con.setReadTimeout(30000);
		InputStream in = con.getInputStream();
		try {
			return IOUtils.toString(in, "UTF-8");
		} finally {
			in.close();
		}
	}
}
