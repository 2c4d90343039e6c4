package zendetia.series.subtitles;

import zendetia.ProgramFolder;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;


import java.io.File;
import java.net.URL;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;

public class SiteParsingTest {

	@Rule
	public ProgramFolder tmp = new ProgramFolder();


	private URL page(String html) throws Exception {
		File f = tmp.newFile();
		FileUtils.writeStringToFile(f, "<html><body>" + html + "</body></html>", "UTF-8");
		return f.toURI().toURL();
	}

	@Test
	public void itasaFolderPageGivesSeasonsAndFiles() throws Exception {
		URL url = page("<a href='index.php?func=select&id=1'>Up</a><div id='remositorycontainerlist'>"
				+ "<h3><a href='index.php?option=com_remository&func=select&id=7'>Stagione 1</a></h3>"
				+ "<h3><a href='index.php?option=com_remository&func=select&id=8'>720p</a></h3></div>"
				+ "<div id='remositoryfilelisting'>"
				+ "<dl><dt><a href='index.php?func=fileinfo&id=31'>Show 1x01</a></dt><dd>Data: 02 Mar 2012 21:30</dd></dl>"
				+ "<dl><dt><a href='index.php?func=fileinfo&id=32'>Show 1x02</a></dt><dd>Data: 09 Mar 2012 22:05</dd></dl></div>");
		ItasaDownloader loader = new ItasaDownloader(null);
		ArrayList<SeasonRepository> seasons = loader.getCategories(url);
		assertEquals(2, seasons.size());
		assertEquals("Stagione 1", seasons.get(0).getSeason());
		assertEquals(new URL(url, "index.php?option=com_remository&func=select&id=7"), seasons.get(0).getUrl());
		assertEquals("720p", seasons.get(1).getSeason());
		Subtitle s = loader.getSubtitles(url);
		assertArrayEquals(new Object[] { "Show 1x02", "Show 1x01" }, s.getTitle());
		assertArrayEquals(new Object[] { "09 Mar 2012 22:05", "02 Mar 2012 21:30" }, s.getDate());
		assertEquals("index.php?func=fileinfo&id=32", s.getSubs_pages().item(1).getNodeValue());
	}

	@Test
	public void subsfactoryIndexFindsTheSeriesDirectory() throws Exception {
		URL url = page("<table><tr valign='top'><td align='justify' title='Other Show'><a href='index.php?directory=Serie USA/Other Show'>x</a></td></tr>"
				+ "<tr valign='top'><td align='justify' title='Greys Anatomy'><a href='index.php?directory=Serie USA/Greys Anatomy'>x</a></td></tr></table>");
		assertEquals("http://subsfactory.it/subtitle/index.php?directory=Serie%20USA/Greys%20Anatomy", new SubsfactoryDownloader().searchUrl(url, "Grey's Anatomy"));
	}
}
