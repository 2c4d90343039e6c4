package zendetia.music;

import zendetia.ProgramFolder;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import zendetia.StandIn;
import zendetia.core.UI;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.xpath.CachedXPathAPI;
import org.junit.Rule;
import org.junit.Test;

public class LastFMParserTest {

	@Rule
	public ProgramFolder tmp = new ProgramFolder();

	@Test
	public void readsArtistAlbumsAndTracksFromFreshCache() throws Exception {
		File folder = new File(UI.programFolder + "MusicXML/mb-1");
		File cover = tmp.newFile("cover.jpg");
		FileUtils.write(new File(folder, "artist.xml"), "<lfm status=\"ok\"><artist><name>Band</name><mbid>mb-1</mbid>"
				+ "<image size=\"extralarge\">http://img/band.png</image><bio><summary>Bio</summary></bio></artist></lfm>", "UTF-8");
		FileUtils.write(new File(folder, "albums.xml"), "<lfm status=\"ok\"><topalbums><album rank=\"1\"><name>First</name><mbid>al-1</mbid>"
				+ "<image size=\"large\">" + cover.toURI() + "</image></album><album rank=\"2\"><name>Demo</name><mbid/></album></topalbums></lfm>", "UTF-8");
		FileUtils.write(new File(folder, "album_al-1.xml"), "<lfm status=\"ok\"><album><name>First</name><mbid>al-1</mbid><releasedate>    6 Apr 1999, 00:00</releasedate>"
				+ "<image size=\"extralarge\">http://img/big.png</image><tracks><track rank=\"1\"><name>Song</name><duration>125</duration></track></tracks></album></lfm>", "UTF-8");
		FileUtils.write(new File(folder, "tracks.xml"), "<lfm status=\"ok\"><toptracks><track rank=\"1\"><name>Hit</name><duration>200</duration></track></toptracks></lfm>", "UTF-8");

		LastFMParser par = new LastFMParser();
		CachedXPathAPI cxp = new CachedXPathAPI();
		assertEquals("http://img/band.png", cxp.selectSingleNode(par.getDocument("mb-1", "Band", false), "//artist/image[@size=\"extralarge\"]/text()").getNodeValue());
		List<Album> albums = par.getAlbums("mb-1", "Band", false);
		assertEquals(2, albums.size());
		assertEquals("", albums.get(1).getId());
		assertTrue(new File(folder, "al-1.jpg").exists());
		Album album = par.getAlbum("al-1", "First", "mb-1", "Band", false);
		assertEquals("6 Apr 1999, 00:00", album.getReleasedate());
		assertEquals("http://img/big.png", album.getCover_large());
		assertEquals("2:05", MusicUtilities.gettrackDuration(album.getTracks().get(0).getDuration()));
		assertEquals("Hit", par.getTracks("mb-1", "Band", false).get(0).getName());
	}

	/** With the cache kept "Forever", an artist not cached yet is asked for at Last.fm. */
	@Test
	public void missingCacheFileIsFetchedWhenKeptForever() throws Exception {
		StandIn.start();
		UI.node.put("MusicCacheTime", "3155692597470");
		try {
			new LastFMParser().getTracks("mb-2", "Other", false);
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("ws.audioscrobbler.com"));
		}
	}
}
