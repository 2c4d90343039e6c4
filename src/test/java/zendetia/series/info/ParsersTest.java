package zendetia.series.info;

import zendetia.ProgramFolder;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import zendetia.core.UI;
import zendetia.series.objects.Episode;

import java.io.File;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

public class ParsersTest {

	@Rule
	public ProgramFolder tmp = new ProgramFolder();

	@Before
	public void setUp() throws Exception {
		UI.node.put("SeriesInfoLanguage", "en");
	}

	static void cache(String name, String xml) throws Exception {
		FileUtils.writeStringToFile(new File(UI.programFolder + "SeriesXML/" + name), xml, "UTF-8");
	}

	@Test
	public void readsTheTVDBRecord() throws Exception {
		cache("456_en.xml", "<Data><Series><SeriesName>Lost</SeriesName><Overview>Plane crash.</Overview><poster>posters/456.jpg</poster>"
				+ "<Network>ABC</Network><Genre>|Drama|Mystery|</Genre></Series>"
				+ "<Episode><id>2</id><SeasonNumber>1</SeasonNumber><EpisodeNumber>2</EpisodeNumber><EpisodeName>Pilot (2)</EpisodeName>"
				+ "<FirstAired>2004-09-29</FirstAired><Writer>|J. J.|Damon|</Writer><filename>episodes/2.jpg</filename></Episode>"
				+ "<Episode><id>3</id><SeasonNumber>0</SeasonNumber><EpisodeNumber>1</EpisodeNumber><EpisodeName>Special</EpisodeName></Episode>"
				+ "<Episode><id>1</id><SeasonNumber>1</SeasonNumber><EpisodeNumber>1</EpisodeNumber><EpisodeName>Pilot (1)</EpisodeName></Episode></Data>");
		ArrayList<Episode> eps = new TVDBParser().getTVDBEpisodes("456", "DEFAULT");
		assertEquals(3, eps.size());
		assertEquals("0x01", eps.get(0).getIdNumber());
		assertTrue(eps.get(0).isSpecial());
		Episode ep = new TVDBParser().getEpisode("1x02", "456");
		assertEquals("Pilot (2)", ep.getEpisodeName());
		assertEquals("J. J., Damon", ep.getWriter());
		assertEquals("http://www.thetvdb.com/banners/episodes/2.jpg", ep.getScreen());

		InfoObject io = new SerialInfo().getInfo("", "TVDB", "", "456", true, "DEFAULT");
		assertEquals("Plane crash.", io.getDescription());
		assertEquals("http://www.thetvdb.com/banners/posters/456.jpg", io.getImage());
		assertTrue(io.getCompleteText().contains("<h2>Lost</h2>") && io.getCompleteText().contains("Drama, Mystery"));
	}

	@Test
	public void readsTheTVRageEpisodeList() throws Exception {
		cache("123_TVRageEpisodes.xml", "<Show><name>Lost</name><Episodelist>"
				+ "<Season no=\"1\"><episode><epnum>1</epnum><seasonnum>01</seasonnum><airdate>2004-09-22</airdate><title>Pilot (1)</title></episode>"
				+ "<episode><epnum>2</epnum><seasonnum>02</seasonnum><title>Pilot (2)</title></episode></Season>"
				+ "<Season no=\"2\"><episode><epnum>3</epnum><seasonnum>01</seasonnum><title>Man of Science</title></episode></Season>"
				+ "<Special><episode><season>1</season><title>Recap</title></episode></Special></Episodelist></Show>");
		ArrayList<Episode> eps = new TVRageParser().getFastEpisodeList("123", false);
		assertEquals(4, eps.size());
		assertEquals("2x01", eps.get(2).getIdNumber());
		assertEquals("0x01", eps.get(3).getIdNumber());
		assertTrue(eps.get(3).isSpecial());
		assertEquals("3", TVRageParser.getAbsoluteNumber("2x01", "123", false));
	}

	@Test
	public void normalizesTVRageStatuses() {
		assertEquals("ended", TVRageParser.normalizeStatus("Canceled/Ended"));
		assertEquals("ongoing", TVRageParser.normalizeStatus("Returning Series"));
	}
}
