// Stand-in for subsfactory.it and www.subsfactory.it, its subtitle directory listing and zip files, answering only what the program asks, computed from the data set:
// /subtitle/index.php?directory=... lists the three country folders, a country the series of data/series.txt of that
// country (each folder named without ' : & ? !), a series its season folders, a season the zip of each episode out (the
// day after the airing at 09:30), an ended series' season pack and a 720p folder (its zips at 12:15). Each zip holds the
// .srt named for its episode, downloaded with action=downloadfile from the directory that lists it.
package sites;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Subsfactory implements Sites.Site {

	static final List<String> COUNTRIES = Arrays.asList("Serie USA", "Serie UK", "Serie resto del mondo");
	static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");

	/** A folder, dated by its newest content, or a zip of one or more episodes. */
	static class Entry {
		String name, note = "";
		LocalDateTime date;
		boolean folder, hd;
		Map<String, String> series;
		List<Data.Episode> episodes = new ArrayList<Data.Episode>();
	}

	public void serve(Request q, Response r) throws Exception {
		if (q.path.equals("/"))
			r.html("<html><head><title>Subsfactory</title></head><body><h1>Subsfactory</h1><p><a href=\"/subtitle/\">Sottotitoli</a>"
					+ "</p></body></html>");
		if (!q.path.equals("/subtitle/") && !q.path.equals("/subtitle/index.php"))
			return;
		String dir = q.param("directory");
		List<Entry> list = list(dir);
		if (q.param("action").equals("downloadfile")) {
			for (Entry e : list == null ? new ArrayList<Entry>() : list)
				if (!e.folder && (e.name + ".zip").equals(q.param("filename")))
					r.bytes("application/zip", zip(e));
			return;
		}
		StringBuilder html = new StringBuilder("<html><head><title>Subsfactory - Sottotitoli /" + Data.x(dir) + "</title></head><body>"
				+ (list == null ? "<p>La cartella non esiste</p>" : "") + "<table width=\"100%\"><tr><td></td><td><b>Nome</b></td>"
				+ "<td><b>Dimensione</b></td><td><b>Data</b></td></tr>");
		for (Entry e : list == null ? new ArrayList<Entry>() : list) {
			String path = (dir.isEmpty() ? "" : dir + "/") + e.name;
			html.append("<tr valign=\"top\"><td><img src=\"images/").append(e.folder ? "folder" : "zip").append(".gif\"></td><td align=\"justify\" ")
					.append("title=\"").append(Data.x(e.name)).append("\"><font size=\"2\"><a href=\"index.php?");
			if (e.folder)
				html.append("&amp;direction=1&amp;order=mod&amp;directory=").append(Data.x(path)).append("\">");
			else
				html.append("action=downloadfile&amp;filename=").append(Data.x(e.name)).append(".zip&amp;directory=").append(Data.x(dir))
						.append("\" onclick=\"this.blur();\">");
			html.append(Data.x(e.name)).append("</a></font>").append(e.note.isEmpty() ? "" : " <font size=\"1\">" + e.note + "</font>")
					.append("</td><td><font size=\"2\">").append(e.folder ? "-" : (zip(e).length + 1023) / 1024 + " KB")
					.append("</font></td><td><font size=\"2\">").append(DATE.format(e.date)).append("</font></td></tr>");
		}
		r.html(html.append("</table></body></html>").toString());
	}

	/** The series' folder name: its name without ' : & ? and !. */
	static String name(Map<String, String> s) {
		return s.get("name").replaceAll("[':&?!]", "");
	}

	/** The entries of a directory, newest first, or null when there is no such directory. */
	static List<Entry> list(String dir) {
		List<String> parts = new ArrayList<String>(Arrays.asList(dir.split("/")));
		parts.removeAll(Arrays.asList(""));
		List<Entry> list = new ArrayList<Entry>();
		if (parts.isEmpty())
			for (String country : COUNTRIES)
				list.add(folder(country, list(country)));
		else if (!COUNTRIES.contains(parts.get(0)))
			return null;
		for (Map<String, String> s : parts.isEmpty() ? new ArrayList<Map<String, String>>() : Data.table("series")) {
			int country = Arrays.asList("US", "UK").indexOf(s.get("country"));
			if (!COUNTRIES.get(country < 0 ? 2 : country).equals(parts.get(0)))
				continue;
			if (parts.size() == 1) {
				if (list(parts.get(0) + "/" + name(s)) != null)
					list.add(folder(name(s), list(parts.get(0) + "/" + name(s))));
				continue;
			} else if (!parts.get(1).equals(name(s)))
				continue;
			int seasons = s.get("seasons").split(",").length;
			if (parts.size() == 2)
				for (int n = 1; n <= seasons; n++) {
					if (!files(s, n, false).isEmpty())
						list.add(folder("Stagione " + n, list(parts.get(0) + "/" + parts.get(1) + "/Stagione " + n)));
				}
			else if (!parts.get(2).matches("Stagione \\d+") || Integer.parseInt(parts.get(2).substring(9)) > seasons
					|| files(s, Integer.parseInt(parts.get(2).substring(9)), false).isEmpty())
				return null;
			else if (parts.size() == 3) {
				list.addAll(files(s, Integer.parseInt(parts.get(2).substring(9)), false));
				if (!files(s, Integer.parseInt(parts.get(2).substring(9)), true).isEmpty())
					list.add(folder("720p", files(s, Integer.parseInt(parts.get(2).substring(9)), true)));
			} else if (parts.size() == 4 && parts.get(3).equals("720p"))
				list.addAll(files(s, Integer.parseInt(parts.get(2).substring(9)), true));
			else
				return null;
			break;
		}
		if (parts.size() > 1 && list.isEmpty())
			return null;
		list.sort(Comparator.comparing((Entry e) -> e.date).reversed());
		return list;
	}

	static Entry folder(String name, List<Entry> content) {
		Entry f = new Entry();
		f.name = name;
		f.folder = true;
		f.date = LocalDateTime.of(2000, 1, 1, 0, 0);
		for (Entry e : content)
			f.date = e.date.isAfter(f.date) ? e.date : f.date;
		return f;
	}

	/** The zips of a season that are out by now: one an episode (720p or not) and, not in 720p, an ended series' season pack. */
	static List<Entry> files(Map<String, String> s, int season, boolean hd) {
		List<Entry> list = new ArrayList<Entry>();
		Entry pack = new Entry();
		for (Data.Episode e : Data.episodes(s))
			if (e.season == season) {
				Entry z = new Entry();
				z.name = name(s) + " " + e.code();
				z.note = hd ? "720p" : "normale";
				z.date = e.aired.plusDays(1).atTime(hd ? 12 : 9, hd ? 15 : 30);
				z.hd = hd;
				z.series = pack.series = s;
				z.episodes.add(e);
				pack.episodes.add(e);
				pack.date = e.aired.plusDays(3).atTime(18, 0);
				if (!z.date.isAfter(LocalDateTime.now()))
					list.add(z);
			}
		pack.name = name(s) + " Stagione " + season;
		pack.note = "completa";
		if (!hd && s.get("status").equals("ended") && pack.date != null && !pack.date.isAfter(LocalDateTime.now()))
			list.add(pack);
		return list;
	}

	/** The zip of an entry: an .srt for each of its episodes, named for the episode. */
	static byte[] zip(Entry z) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(out);
		for (Data.Episode e : z.episodes) {
			zip.putNextEntry(new ZipEntry(name(z.series).replaceAll("[^A-Za-z0-9]+", ".") + "." + e.sxe().toLowerCase()
					+ (z.hd ? ".720p" : "") + ".subsfactory.srt"));
			zip.write(Data.srt(z.series.get("name"), e).getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
		}
		zip.close();
		return out.toByteArray();
	}
}
