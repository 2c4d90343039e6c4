/*
 * Tests the series information readers: TVDBParser and TVRageParser on cached XML and on StandIn
 * sources, SerialInfo overviews, MultimediaFinder pictures and logos, the language box of the
 * EpisodeManager episode list, status updates of stored series, and saving theme songs with
 * MusicDownloader. The cache helper writes files under SeriesXML in the program folder, where the
 * parsers read them instead of fetching. serials creates TVSerial rows and returns the open
 * connection, which the caller must close. button looks up Swing buttons by tool tip or by text.
 */
package zendetia.series.info;

import chrriis.dj.nativeswing.swtimpl.NativeInterface;

import zendetia.ProgramFolder;
import zendetia.StandIn;
import zendetia.Windows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import zendetia.core.UI;
import zendetia.gui.objects.CloseableTabbedPane;
import zendetia.rss.Dialogs;
import zendetia.series.TVSeriesTab;
import zendetia.series.objects.Episode;
import zendetia.series.objects.Series;
import zendetia.utils.ImageUtils;
import zendetia.utils.MSG;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.io.File;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JTable;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

public class ParsersTest {

	@Rule
	public ProgramFolder tmp = new ProgramFolder();

	@Before
	public void setUp() throws Exception {
		// Every test starts with English as the info language, which matches the _en cache file
		// used for "DEFAULT".
		UI.node.put("SeriesInfoLanguage", "en");
	}

	static void cache(String name, String xml) throws Exception {
		FileUtils.writeStringToFile(new File(UI.programFolder + "SeriesXML/" + name), xml, "UTF-8");
	}

	@Test
	public void readsTheTVDBRecord() throws Exception {
		// The special (season 0) is written between the two season 1 episodes, and the assertions
		// expect it sorted to the front.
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
		// The pipe-separated writers "|J. J.|Damon|" are joined with ", ", and the leading and
		// trailing pipes are dropped.
		assertEquals("J. J., Damon", ep.getWriter());
		// Relative image file names are expected to be prefixed with the TVDB banners base.
		assertEquals("http://www.thetvdb.com/banners/episodes/2.jpg", ep.getScreen());

		InfoObject io = new SerialInfo().getInfo("", "TVDB", "", "456", true, "DEFAULT");
		assertEquals("Plane crash.", io.getDescription());
		assertEquals("http://www.thetvdb.com/banners/posters/456.jpg", io.getImage());
		// The genre "|Drama|Mystery|" is likewise expected as "Drama, Mystery" in the HTML text.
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
		// Three regular episodes plus one special make 4. Unlike the TVDB list, the special 0x01
		// comes last here.
		assertEquals(4, eps.size());
		assertEquals("2x01", eps.get(2).getIdNumber());
		assertEquals("0x01", eps.get(3).getIdNumber());
		assertTrue(eps.get(3).isSpecial());
		// The absolute number of 2x01 is its epnum, 3, counted over all seasons.
		assertEquals("3", TVRageParser.getAbsoluteNumber("2x01", "123", false));
	}

	@Test
	public void normalizesTVRageStatuses() {
		assertEquals("ended", TVRageParser.normalizeStatus("Canceled/Ended"));
		assertEquals("ongoing", TVRageParser.normalizeStatus("Returning Series"));
	}

	static Connection serials(String values) throws Exception {
		Connection conn = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "serial.db");
		conn.createStatement().executeUpdate(TVSeriesTab.tableCreation);
		conn.createStatement().executeUpdate("INSERT INTO TVSerial(name,urlid,status,subfolder) VALUES" + values);
		return conn;
	}

	@Test
	public void addingByNameFindsTheTVRageAndTVDBIds() throws Exception {
		StandIn.start();
		ArrayList<Series> found = TVRageParser.getSeries("finch");
		assertEquals(1, found.size());
		assertEquals("24003", found.get(0).getId());
		assertEquals("ongoing", found.get(0).getStatus());
		// The TVRage result's name and year are used to find the TVDB id 81003.
		assertEquals("81003", TVDBParser.getSeriesID(found.get(0).getName(), "-1", found.get(0).getYear()));
		try {
			// A name with no match must throw rather than return a value.
			TVDBParser.getSeriesID("Nowhere Street", "-1", "");
			fail();
		} catch (Exception e) {
		}
	}

	@Test
	public void overviewAndEpisodesComeFromTVRageOrTheTVDBInTheLanguageAsked() throws Exception {
		StandIn.start();
		InfoObject rage = new SerialInfo().getInfo("24003", "TVRage", "", "", true, "DEFAULT");
		assertEquals("http://services.tvrage.com/images/shows/24003.jpg", rage.getImage());
		assertTrue(rage.getCompleteText().contains("<td>Crime, Drama</td>"));
		InfoObject it = new SerialInfo().getInfo("", "TVDB", "", "81003", true, "it");
		// Asking for "it" is expected to give the Italian overview.
		assertTrue(it.getDescription().startsWith("Un medico legale"));
		try {
			new SerialInfo().getInfo("99999", "TVRage", "", "", true, "DEFAULT");
			fail();
		} catch (Exception e) {
		}

		ArrayList<Episode> rageList = new TVRageParser().getFastEpisodeList("24003", false);
		ArrayList<Episode> en = new TVDBParser().getTVDBEpisodes("81003", "DEFAULT"), itList = new TVDBParser().getTVDBEpisodes("81003", "it");
		// 17 episodes on TVRage, with the special 0x01 last at index 16.
		assertEquals(17, rageList.size());
		assertEquals("0x01", rageList.get(16).getIdNumber());
		assertEquals(rageList.size(), en.size());
		// The TVDB list has the special at index 0, so its index 1 is 1x01 and must have TVRage's
		// first title.
		assertEquals("1x01 " + rageList.get(0).getEpisodeName(), en.get(1).getIdNumber() + " " + en.get(1).getEpisodeName());
		assertNotEquals(en.get(1).getEpisodeName(), itList.get(1).getEpisodeName());
		// An unknown language gives an empty list, not an exception.
		assertTrue(new TVDBParser().getTVDBEpisodes("81003", "xx").isEmpty());
	}

	/** A series in the DEFAULT language: the list's language box shows SeriesInfoLanguage, and choosing English reloads it. */
	@Test
	public void episodeListLanguageBoxShowsTheLanguageOfTheList() throws Exception {
		StandIn.start();
		// Opens the DJ Native Swing interface before the episode list tab is built.
		NativeInterface.open();
		UI.node.put("SeriesInfoLanguage", "it");
		UI.tabbedPane = new CloseableTabbedPane(true);
		new EpisodeManager().buildEpList(new TVDBParser().getTVDBEpisodes("81003", "DEFAULT"), "81003", "Dr. Finch's Cases", 2, null, "DEFAULT");
		Container tab = (Container) UI.tabbedPane.getComponentAt(0);
		// The language box is the third child of the panel that holds the first combo box in the
		// tab.
		JComboBox<?> language = (JComboBox<?>) Windows.find(tab, JComboBox.class).getParent().getComponent(2);
		assertEquals("it", language.getSelectedItem());
		language.setSelectedItem("en");
		// The table is read right after the selection, so it is expected to be refilled with the
		// English names during that call.
		assertEquals(new TVDBParser().getTVDBEpisodes("81003", "en").get(0).getEpisodeName(), Windows.find(tab, JTable.class).getValueAt(1, 1));
	}

	@Test
	public void findsPicturesCastAndClearLogosAndMakesTheTreeIcon() throws Exception {
		StandIn.start();
		MultimediaFinder mf = new MultimediaFinder();
		assertEquals("http://www.thetvdb.com/banners/_cache/posters/81001-1.jpg", mf.getPosters("81001").get(0));
		assertEquals(2, mf.getImages("81001").size());
		assertEquals(2, mf.getBanners("81001").size());
		assertEquals("Mara Holt", mf.getCharacters("81001").get(0).getName());
		String icon = UI.programFolder + "SeriesIcons/_icon_Harbour Lights.jpg";
		new ImageUtils().createThumbnail(mf.getPosters("81001").get(0), icon, 50, 73, false, 0);
		// The thumbnail is asked for at 50 by 73, and the saved icon must be 73 pixels high.
		assertEquals(73, ImageIO.read(new File(icon)).getHeight());
		ArrayList<String> logos = mf.getClearBanners("81001");
		assertEquals(3, logos.size());
		assertEquals(155, ImageIO.read(new URL(logos.get(0))).getHeight());
		try {
			// An unknown id must throw.
			new MultimediaFinder().getClearBanners("99999");
			fail();
		} catch (Exception e) {
		}
	}

	@Test
	public void updatesTheStatusOfTheStoredSeries() throws Exception {
		StandIn.start();
		Connection conn = serials("('The Quiet Hours','24002','ongoing',''),('Nowhere','99999','ongoing','')");
		TVRageParser.updateStatus();
		ResultSet res = conn.createStatement().executeQuery("SELECT status FROM TVSerial ORDER BY name");
		// Ordered by name, 'Nowhere' comes first: its unknown id leaves it 'ongoing', while 'The
		// Quiet Hours' is expected to change to 'ended'.
		assertTrue(res.next() && res.getString(1).equals("ongoing") && res.next() && res.getString(1).equals("ended"));
		conn.close();
	}

	/** The button in c with that tool tip or text. */
	public static AbstractButton button(Component c, String tip) {
		// A button matches on either its tool tip or its text.
		if (c instanceof AbstractButton && (tip.equals(((AbstractButton) c).getToolTipText()) || tip.equals(((AbstractButton) c).getText())))
			return (AbstractButton) c;
		AbstractButton found = null;
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents())
				found = found != null ? found : button(child, tip);
		return found;
	}

	@Test
	public void findsAndSavesThemeSongs() throws Exception {
		StandIn.start();
		// The series' subfolder is the program folder, so the song is expected under its
		// _Soundtrack folder.
		serials("('Harbour Lights','24001','ongoing','" + UI.programFolder + "')").close();
		// The dialog is built on the event thread; a checked exception is wrapped so the test
		// still fails on it.
		EventQueue.invokeAndWait(() -> {
			try {
				new MusicDownloader("Harbour Lights").showMusicDialog();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		JFrame frame = null;
		// When more than one showing frame title starts with the series name, the last one found
		// is used.
		for (Frame f : Frame.getFrames())
			if (f.isShowing() && f.getTitle().startsWith("Harbour Lights"))
				frame = (JFrame) f;
		JTable songs = Windows.find(frame, JTable.class);
		assertEquals("Harbour Lights - End Credits", songs.getValueAt(1, 0));
		songs.setRowSelectionInterval(1, 1);
		AbstractButton save = button(frame, MSG.getString("MusicDownloader.save"));
		// Clicking save is expected to report the mp3down message first.
		assertEquals(MSG.getString("MusicDownloader.mp3down"), Dialogs.run(save::doClick, null).get(0));
		frame.dispose();
		byte[] mp3 = FileUtils.readFileToByteArray(new File(UI.programFolder + "_Soundtrack/Harbour Lights - End Credits.mp3"));
		// A saved MP3 with an ID3v2 tag begins with the bytes "ID3".
		assertEquals("ID3", new String(mp3, 0, 3, "ISO-8859-1"));
	}
}
