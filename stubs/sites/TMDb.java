// Stand-in for api.themoviedb.org and its picture hosts image.tmdb.org, d3gtl9l2a4fn1j.cloudfront.net and cf2.themoviedb.org,
// answering only what the program asks, computed from the data set (data/movies.txt): movie search by title words, a movie with
// its casts in English or Italian (other languages get the English text), its posters and backdrops, its YouTube trailers in a
// language (none for a language without one), an unknown id the "not found" answer, and every picture those answers name, drawn
// on request.
package sites;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TMDb implements Sites.Site {

	static final Pattern MOVIE = Pattern.compile("/3/movie/([^/]+)(/images|/trailers)?");
	/**
	 * Only these four sizes give a picture in this stub; the TMDb image hosts also serve other
	 * sizes, such as w154, w342 and w500.
	 */
	static final Pattern PICTURE = Pattern.compile("/t/p/(w92|w185|w300|original)/(\\d+)-(poster|backdrop|profile)-(\\d+)\\.jpg");

	/**
	 * The api_key parameter is never read here, so a request with any key or none gets an answer,
	 * unlike the TMDb API, which answers 401 to a request without a valid key.
	 */
	public void serve(Request q, Response r) throws Exception {
		boolean it = q.param("language").equals("it");
		String path = q.path.replaceAll("/+", "/");
		Matcher movie = MOVIE.matcher(path), picture = PICTURE.matcher(path);
		if (q.host.equals("api.themoviedb.org")) {
			if (path.equals("/3/search/movie")) {
				List<Map<String, String>> hits = new ArrayList<Map<String, String>>();
				for (String column : new String[] { "title", "title it", "original title" })
					hits.addAll(Data.search("movies", column, q.param("query")));
				StringBuilder json = new StringBuilder();
				int n = 0;
				for (Map<String, String> m : Data.table("movies"))
					if (hits.contains(m) && !Data.plain(q.param("query")).isEmpty())
						json.append(n++ == 0 ? "" : ",").append("{\"id\":").append(m.get("tmdb")).append(",\"title\":")
								.append(j(m.get(it ? "title it" : "title"))).append(",\"original_title\":").append(j(m.get("original title")))
								.append(",\"release_date\":").append(j(m.get("date"))).append(",\"poster_path\":")
								.append(j("/" + m.get("tmdb") + "-poster-1.jpg")).append(",\"vote_average\":").append(m.get("rating")).append("}");
				// Every hit goes on page 1 and the page parameter is not read, unlike TMDb, which
				// splits search results into pages of 20.
				r.text("application/json", "{\"page\":1,\"results\":[" + json + "],\"total_pages\":" + (n == 0 ? 0 : 1)
						+ ",\"total_results\":" + n + "}");
			} else if (movie.matches()) {
				Map<String, String> m = Data.find("movies", "tmdb", movie.group(1));
				if (m == null) {
					r.text("application/json", "{\"status_code\":34,\"status_message\":\"The resource you requested could not be found.\"}");
					r.status = 404;
				} else if (movie.group(2) == null)
					r.text("application/json", movie(m, it, q.param("append_to_response").contains("casts")));
				else if (movie.group(2).equals("/images"))
					r.text("application/json", "{\"id\":" + m.get("tmdb") + ",\"backdrops\":" + images(m, "backdrop", 1280, 720)
							+ ",\"posters\":" + images(m, "poster", 600, 900) + "}");
				else {
					String source = q.param("language").matches("en|") ? m.get("trailer") : it ? m.get("trailer it") : "";
					r.text("application/json", "{\"id\":" + m.get("tmdb") + ",\"quicktime\":[],\"youtube\":[" + (source.isEmpty() ? ""
							: "{\"name\":" + j(m.get(it ? "title it" : "title") + " - Trailer") + ",\"size\":\"HD\",\"source\":" + j(source)
									+ ",\"type\":\"Trailer\"}") + "]}");
				}
			}
		} else if (path.matches("/assets/\\w+/images/no-profile-w185\\.jpg"))
			r.bytes("image/jpeg", Data.picture("no picture", 185, 278, path));
		else if (picture.matches()) {
			Map<String, String> m = Data.find("movies", "tmdb", picture.group(2));
			String kind = picture.group(3), name = null;
			int n = Integer.parseInt(picture.group(4));
			int width = picture.group(1).equals("original") ? kind.equals("backdrop") ? 1280 : 600 : Integer.parseInt(picture.group(1).substring(1));
			if (m != null && kind.equals("profile"))
				name = person(m, n);
			else if (m != null && n >= 1 && n <= Integer.parseInt(m.get(kind + "s")))
				name = m.get("title") + (n > 1 ? " " + n : "");
			if (name != null)
				r.bytes("image/jpeg", Data.picture(name, width, kind.equals("backdrop") ? width * 9 / 16 : width * 3 / 2, path));
		}
	}

	/** The movie document, with its cast and crew when asked: the cast are numbered 1 on, the crew 51 on, after the movie id. */
	static String movie(Map<String, String> m, boolean it, boolean casts) {
		String id = m.get("tmdb"), homepage = m.get("homepage");
		StringBuilder json = new StringBuilder("{\"id\":" + id + ",\"imdb_id\":" + j(m.get("imdb")) + ",\"title\":" + j(m.get(it ? "title it" : "title"))
				+ ",\"original_title\":" + j(m.get("original title")) + ",\"overview\":" + j(m.get(it ? "overview it" : "overview"))
				+ ",\"tagline\":" + j(m.get(it ? "tagline it" : "tagline")) + ",\"release_date\":" + j(m.get("date")) + ",\"runtime\":"
				+ m.get("runtime") + ",\"vote_average\":" + m.get("rating") + ",\"homepage\":" + (homepage.isEmpty() ? "null" : j(homepage))
				+ ",\"poster_path\":" + j("/" + id + "-poster-1.jpg") + ",\"backdrop_path\":" + j("/" + id + "-backdrop-1.jpg") + ",\"genres\":[");
		String[] genres = m.get("genres").split("\\|"), names = m.get(it ? "genres it" : "genres").split("\\|");
		// Genre ids here come from a hash of the English genre name, unlike TMDb, whose genres
		// have fixed ids from its own genre list.
		for (int i = 0; i < genres.length; i++)
			json.append(i == 0 ? "" : ",").append("{\"id\":").append(Math.abs(genres[i].hashCode()) % 10000).append(",\"name\":").append(j(names[i])).append("}");
		json.append("],\"production_companies\":[");
		String[] companies = m.get("companies").split(";");
		for (int i = 0; i < companies.length; i++)
			json.append(i == 0 ? "" : ",").append("{\"id\":").append(id).append(i + 1).append(",\"name\":").append(j(companies[i])).append("}");
		if (!casts)
			return json.append("]}").toString();
		json.append("],\"casts\":{\"cast\":[");
		String[] cast = m.get("cast").split(";"), crew = m.get("crew").split(";");
		for (int i = 0; i < cast.length; i++)
			json.append(i == 0 ? "" : ",").append("{\"id\":").append(id).append(String.format("%02d", i + 1)).append(",\"name\":")
					.append(j(cast[i].split(":")[0])).append(",\"character\":").append(j(cast[i].split(":")[1])).append(",\"order\":").append(i)
					.append(",\"profile_path\":").append(j("/" + id + "-profile-" + (i + 1) + ".jpg")).append("}");
		json.append("],\"crew\":[");
		for (int i = 0; i < crew.length; i++) {
			String job = crew[i].split(":")[1];
			json.append(i == 0 ? "" : ",").append("{\"id\":").append(id).append(51 + i).append(",\"name\":").append(j(crew[i].split(":")[0]))
					.append(",\"job\":").append(j(job)).append(",\"profile_path\":").append(job.equals("Director") ? j("/" + id + "-profile-" + (51 + i) + ".jpg") : "null")
					.append("}");
		}
		return json.append("]}}").toString();
	}

	/** The name of a movie's person by number (cast from 1, crew from 51), or null when there is none with a picture. */
	static String person(Map<String, String> m, int n) {
		String[] cast = m.get("cast").split(";"), crew = m.get("crew").split(";");
		if (n >= 1 && n <= cast.length)
			return cast[n - 1].split(":")[0];
		if (n >= 51 && n - 51 < crew.length && crew[n - 51].split(":")[1].equals("Director"))
			return crew[n - 51].split(":")[0];
		return null;
	}

	static String images(Map<String, String> m, String kind, int width, int height) {
		StringBuilder json = new StringBuilder("[");
		for (int i = 1; i <= Integer.parseInt(m.get(kind + "s")); i++)
			json.append(i == 1 ? "" : ",").append("{\"file_path\":").append(j("/" + m.get("tmdb") + "-" + kind + "-" + i + ".jpg")).append(",\"width\":")
					.append(width).append(",\"height\":").append(height).append(",\"iso_639_1\":").append(kind.equals("poster") ? "\"en\"" : "null").append("}");
		return json.append("]").toString();
	}

	/** A JSON string. */
	static String j(String s) {
		StringBuilder out = new StringBuilder("\"");
		for (char c : s.toCharArray())
			out.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		return out.append("\"").toString();
	}
}
