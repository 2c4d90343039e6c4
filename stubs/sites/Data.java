// Stand-in sites: the data set (tab-separated tables under stubs/sites/data/, first line the column
// names) and what is computed from it for every site: the episodes of a series, pictures and zips.
package sites;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;

public class Data {

	public static final File dir = new File(System.getProperty("sites.data", "stubs/sites/data"));
	private static final Map<String, List<Map<String, String>>> tables = new HashMap<String, List<Map<String, String>>>();

	/** The rows of data/<name>.txt, each a map from column name to value. */
	public static synchronized List<Map<String, String>> table(String name) {
		List<Map<String, String>> rows = tables.get(name);
		if (rows != null)
			return rows;
		rows = new ArrayList<Map<String, String>>();
		try {
			String[] columns = null;
			for (String line : Files.readAllLines(new File(dir, name + ".txt").toPath(), StandardCharsets.UTF_8)) {
				if (line.isEmpty() || line.startsWith("#"))
					continue;
				String[] cells = line.split("\t", -1);
				if (columns == null) {
					columns = cells;
					continue;
				}
				Map<String, String> row = new LinkedHashMap<String, String>();
				for (int i = 0; i < columns.length; i++)
					row.put(columns[i], i < cells.length ? cells[i] : "");
				rows.add(row);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		tables.put(name, rows);
		return rows;
	}

	/** The first row whose column equals the value, ignoring case, or null. */
	public static Map<String, String> find(String table, String column, String value) {
		for (Map<String, String> row : table(table))
			if (row.get(column).equalsIgnoreCase(value.trim()))
				return row;
		return null;
	}

	/** The rows whose column holds every word of the words asked (letters and digits only, any case). */
	public static List<Map<String, String>> search(String table, String column, String words) {
		List<Map<String, String>> found = new ArrayList<Map<String, String>>();
		for (Map<String, String> row : table(table)) {
			String text = " " + plain(row.get(column)) + " ";
			boolean all = true;
			for (String w : plain(words).split(" "))
				all &= text.contains(" " + w + " ") || text.contains(" " + w);
			if (all)
				found.add(row);
		}
		return found;
	}

	/** Lower case, every run of other characters than letters and digits a single space. */
	public static String plain(String s) {
		return s.toLowerCase().replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
	}

	/** XML and HTML text escaping. */
	public static String x(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** One episode of a series row. */
	public static class Episode {
		public int season, number, absolute;
		public String title;
		public LocalDate aired;

		/** 1x05 */
		public String code() {
			return season + "x" + (number < 10 ? "0" : "") + number;
		}

		/** S01E05 */
		public String sxe() {
			return String.format("S%02dE%02d", season, number);
		}
	}

	private static final String[] ADJECTIVES = { "Silent", "Broken", "Northern", "Last", "Hidden", "Golden", "Long",
			"Distant", "Lost", "Bright", "Cold", "Second", "Open" };
	private static final String[] NOUNS = { "Harbour", "Signal", "Letter", "Road", "Window", "Bridge", "Winter",
			"Promise", "Garden", "Crossing", "Light" };

	/**
	 * Every episode of a series row, weekly on its air day. An ended series starts on its "started"
	 * date, a season a year; an ongoing one has "aired" episodes of its last season out and the next
	 * one "next" days from today, its earlier seasons a year apart.
	 */
	public static List<Episode> episodes(Map<String, String> series) {
		String[] seasons = series.get("seasons").split(",");
		LocalDate start;
		if (series.get("status").equals("ended"))
			start = LocalDate.parse(series.get("started"));
		else
			start = LocalDate.now().plusDays(Integer.parseInt(series.get("next")))
					.minusWeeks(Integer.parseInt(series.get("aired"))).minusWeeks(52 * (seasons.length - 1));
		int hash = Math.abs(series.get("name").hashCode());
		List<Episode> list = new ArrayList<Episode>();
		for (int s = 0; s < seasons.length; s++)
			for (int n = 1; n <= Integer.parseInt(seasons[s].trim()); n++) {
				Episode e = new Episode();
				e.season = s + 1;
				e.number = n;
				e.absolute = list.size() + 1;
				e.title = "The " + ADJECTIVES[(hash + e.absolute) % ADJECTIVES.length] + " "
						+ NOUNS[(hash + e.absolute) % NOUNS.length];
				e.aired = start.plusWeeks(52 * s + n - 1);
				list.add(e);
			}
		return list;
	}

	/** The episode of the series with that season and number, or null. */
	public static Episode episode(Map<String, String> series, int season, int number) {
		for (Episode e : episodes(series))
			if (e.season == season && e.number == number)
				return e;
		return null;
	}

	/** The last episode out by today, or null. */
	public static Episode lastAired(Map<String, String> series) {
		Episode last = null;
		for (Episode e : episodes(series))
			if (!e.aired.isAfter(LocalDate.now()))
				last = e;
		return last;
	}

	/** A plain picture with the text on it, as PNG, or JPEG when the name asked ends with .jpg. */
	public static byte[] picture(String text, int width, int height, String name) throws Exception {
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(0x404040 + (text.hashCode() & 0x7f7f7f)));
		g.fillRect(0, 0, width, height);
		g.setColor(Color.WHITE);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(10, Math.min(height / 4, width / Math.max(6, text.length())))));
		g.drawString(text, 4, height / 2);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, name.toLowerCase().matches(".*\\.jpe?g") ? "jpg" : "png", out);
		return out.toByteArray();
	}

	/** A zip archive holding one text file. */
	public static byte[] zip(String fileName, String text) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(out);
		zip.putNextEntry(new ZipEntry(fileName));
		zip.write(text.getBytes(StandardCharsets.UTF_8));
		zip.closeEntry();
		zip.close();
		return out.toByteArray();
	}

	/** What ffmpeg writes to its output for these arguments (its output name is "-"). */
	public static byte[] ffmpeg(String title, List<String> args) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList("ffmpeg", "-v", "error"));
		cmd.addAll(args);
		cmd.add("-");
		Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		p.getOutputStream().close();
		byte[] out = IOUtils.toByteArray(p.getInputStream());
		if (p.waitFor() != 0)
			throw new Exception("ffmpeg failed for " + title);
		return out;
	}

	/** A short subtitle text for an episode. */
	public static String srt(String series, Episode e) {
		return "1\r\n00:00:01,000 --> 00:00:04,000\r\n" + series + " " + e.code() + "\r\n\r\n2\r\n00:00:05,000 --> 00:00:08,000\r\n"
				+ e.title + "\r\n";
	}

}
