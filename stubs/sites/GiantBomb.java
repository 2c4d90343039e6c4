// Stand-in for api.giantbomb.com, the Giant Bomb API, and the pictures it names, answering only what the program asks, computed from the data set:
// the search of games (and platforms) by the words asked, the platform list a hundred at a time from the offset asked, the
// details of a game or a platform with its images (an unknown id gets the API's 404 "Object Not Found"), and the pictures, drawn on request.
package sites;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class GiantBomb implements Sites.Site {

	static final int LIMIT = 100;

	public void serve(Request q, Response r) throws Exception {
		String[] parts = q.path.split("/");
		List<String> fields = q.param("field_list").isEmpty() ? null : Arrays.asList(q.param("field_list").split(","));
		if (q.path.equals("/search/")) {
			StringBuilder results = new StringBuilder();
			int n = 0;
			for (String table : new String[] { "games", "consoles" })
				for (Map<String, String> row : Data.search(table, "name", q.param("query"))) {
					results.append(item(table.equals("games") ? "game" : "platform", row, fields));
					n++;
				}
			r.xml(response("OK", 0, n, n, results));
		} else if (q.path.equals("/platforms/")) {
			List<Map<String, String>> all = Data.table("consoles");
			int offset = q.param("offset").isEmpty() ? 0 : Integer.parseInt(q.param("offset"));
			StringBuilder results = new StringBuilder();
			for (int i = offset; i < Math.min(all.size(), offset + LIMIT); i++)
				results.append(item("platform", all.get(i), fields));
			r.xml(response("OK", offset, Math.max(0, Math.min(all.size(), offset + LIMIT) - offset), all.size(), results));
		} else if (q.path.matches("/(game|platform)/\\d+/")) {
			Map<String, String> row = Data.find(parts[1].equals("game") ? "games" : "consoles", "id", parts[2]);
			r.xml(row == null ? response("Object Not Found", 0, 0, 0, "")
					: response("OK", 0, 1, 1, details(parts[1], row)));
			r.status = row == null ? 404 : 200;
		} else if (q.path.matches("/uploads/(super|screen)/(game|platform)/\\d+/\\d+\\.jpg")) {
			Map<String, String> row = Data.find(parts[3].equals("game") ? "games" : "consoles", "id", parts[4]);
			int n = Integer.parseInt(parts[5].replace(".jpg", ""));
			boolean cover = n == 0 && parts[3].equals("game");
			if (row != null && (n == 0 ? !"no".equals(row.get("cover")) : n <= Integer.parseInt(row.get("images")))) {
				int w = parts[2].equals("super") ? (cover ? 600 : 1280) : (cover ? 240 : 480);
				r.bytes("image/jpeg", Data.picture(row.get("name") + (n == 0 ? "" : " " + n), w, cover ? w * 7 / 5 : w * 9 / 16, q.path));
			}
		}
	}

	/** The day a game or a console came out: its year counted from this one, and its month and day. */
	static LocalDate released(Map<String, String> row) {
		return LocalDate.parse((LocalDate.now().getYear() + Integer.parseInt(row.get("year"))) + "-" + row.get("day"));
	}

	static String response(String error, int offset, int page, int total, CharSequence results) {
		return "<response><error>" + error + "</error><limit>" + LIMIT + "</limit><offset>" + offset + "</offset><number_of_page_results>" + page
				+ "</number_of_page_results><number_of_total_results>" + total + "</number_of_total_results><status_code>" + (error.equals("OK") ? 1 : 101) + "</status_code>"
				+ "<results>" + results + "</results><version>1.0</version></response>";
	}

	/** One result with the fields asked (all of id, name and the date when no list is given). */
	static String item(String type, Map<String, String> row, List<String> fields) {
		return "<" + type + ">" + fields(type, row, fields) + "</" + type + ">";
	}

	static StringBuilder fields(String type, Map<String, String> row, List<String> fields) {
		String date = type.equals("game") ? "original_release_date" : "release_date";
		StringBuilder xml = new StringBuilder();
		for (String[] field : new String[][] { { "id", row.get("id") }, { "name", Data.x(row.get("name")) }, { date, released(row) + " 00:00:00" } })
			if (fields == null || fields.contains(field[0]))
				xml.append("<").append(field[0]).append(">").append(field[1]).append("</").append(field[0]).append(">");
		return xml;
	}

	/** The details of a game (its genres, developer and platforms) or of a platform (its company), with its images. */
	static String details(String type, Map<String, String> row) {
		StringBuilder xml = fields(type, row, null);
		xml.append("<deck>").append(Data.x(row.get("deck"))).append("</deck><description>").append(Data.x("<p>" + Data.x(row.get("description")) + "</p>"))
				.append("</description>");
		if (type.equals("game")) {
			xml.append("<genres>");
			for (String genre : row.get("genres").split("\\|"))
				xml.append("<genre><name>").append(Data.x(genre)).append("</name></genre>");
			xml.append("</genres><developers><developer><name>").append(Data.x(row.get("developer"))).append("</name></developer></developers><platforms>");
			for (String id : row.get("platforms").split(","))
				xml.append("<platform><id>").append(id).append("</id><name>").append(Data.x(Data.find("consoles", "id", id).get("name")))
						.append("</name></platform>");
			xml.append("</platforms>");
		} else
			xml.append("<company><name>").append(Data.x(row.get("company"))).append("</name></company>");
		if (!"no".equals(row.get("cover")))
			xml.append("<image>").append(urls(type, row, 0)).append("</image>");
		xml.append("<images>");
		for (int n = 1; n <= Integer.parseInt(row.get("images")); n++)
			xml.append("<image>").append(urls(type, row, n)).append("</image>");
		return xml.append("</images>").toString();
	}

	/** The screen and super sizes of picture n (0 the main one) of a game or a platform. */
	static String urls(String type, Map<String, String> row, int n) {
		String path = "/" + type + "/" + row.get("id") + "/" + n + ".jpg";
		return "<screen_url>http://api.giantbomb.com/uploads/screen" + path + "</screen_url><super_url>http://api.giantbomb.com/uploads/super" + path
				+ "</super_url>";
	}
}
