/*
 * Tests TVGuide and FullScheduler: building the guide from a serialized cache file, refreshing it
 * from TVRage for the series in TVSerial together with the reminders, and showing one country's
 * weekly schedule in a new tab. entry() makes EpisodeDate values offset by whole days from now, or
 * without a date when days is null. The tests read the static TVGuide.table once its rows appear,
 * because the update fills it after the call returns.
 */
package zendetia.series.guide;

import zendetia.ProgramFolder;
import zendetia.StandIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import zendetia.core.UI;
import zendetia.gui.objects.CloseableTabbedPane;
import zendetia.gui.objects.MyFrame;
import zendetia.rss.Dialogs;
import zendetia.series.TVSeriesTab;
import zendetia.utils.MSG;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.TreeSet;

import javax.swing.JButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import org.junit.Rule;
import org.junit.Test;

public class TVGuideTest {

	@Rule
	public ProgramFolder tmp = new ProgramFolder();

	/**
	 * With a null days value the entry has no episode name, no date and ok left unset; it is
	 * expected to be listed last.
	 */
	static EpisodeDate entry(String name, Integer days, String status) {
		EpisodeDate ed = new EpisodeDate();
		ed.setSerial_name(name);
		ed.setStatus(status);
		if (days != null) {
			ed.setEpisode_name("01 - " + name);
			// Writing 24L makes the product a long, so large day offsets cannot overflow int; 10
			// days adds 864,000,000 ms.
			ed.setParsedDate(new Date(System.currentTimeMillis() + days * 24L * 3600 * 1000));
			ed.setOk(true);
		}
		return ed;
	}

	@Test
	public void groupsTheCachedGuideByAirDate() throws Exception {
		UI.node.putBoolean("ReminderON", false);
		// Opening and closing a connection creates an empty serial.db for TVGuide to open.
		DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "serial.db").close();
		ArrayList<EpisodeDate> guide = new ArrayList<EpisodeDate>();
		guide.add(entry("Delta", null, ""));
		guide.add(entry("Gamma", 20, "ongoing"));
		guide.add(entry("Alpha", 10, "ongoing"));
		guide.add(entry("Ended", 3, "ended"));
		guide.add(entry("Eps", 3, "ongoing"));
		guide.add(entry("Beta", 0, "ongoing"));
		File cache = new File(UI.programFolder + "tvguide.dat");
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(cache));
		out.writeObject(guide);
		out.close();
		// The cache is given a modification time one minute in the past; this test expects
		// updateGuide(false) to show these cached entries.
		cache.setLastModified(System.currentTimeMillis() - 60000);

		new TVGuide(new JButton());
		TVGuide.updateGuide(false);
		for (int i = 0; i < 100 && TVGuide.table.getRowCount() == 0; i++) Thread.sleep(50);
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < TVGuide.table.getRowCount(); i++) names.append(TVGuide.table.getValueAt(i, 0)).append(",");
		// Each group starts with a header row whose column 0 is empty, hence the ",," pairs. The
		// order is by days ahead: Beta 0, Eps 3, Alpha 10, Gamma 20, then the undated Delta. The
		// 'ended' series never appears.
		assertEquals(",Beta,,Eps,,Alpha,,Gamma,,Delta,", names.toString());
	}

	@Test
	public void refreshesTheGuideFromTVRageAndRemindsOfEpisodesOutInTheLastTwoDays() throws Exception {
		StandIn.start();
		UI.node.putBoolean("ReminderON", false);
		Connection conn = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "serial.db");
		conn.createStatement().executeUpdate(TVSeriesTab.tableCreation);
		conn.createStatement().executeUpdate("INSERT INTO TVSerial(name,urlid,status,nextEpisode,lastAiredEpisode,ghost) VALUES"
				+ "('Harbour Lights','24001','ongoing','','',0),('Copper Lane','24005','ongoing','','',0),('Nowhere','99999','ongoing','','',0)");
		new TVGuide(new JButton());
		// An empty model keeps the row count at 0 until the refresh fills it, which is what the
		// wait loop below checks.
		TVGuide.table.setModel(new javax.swing.table.DefaultTableModel());
		TVGuide.updateGuide(true);
		for (int i = 0; i < 200 && TVGuide.table.getRowCount() == 0; i++) Thread.sleep(50);
		// Harbour Lights airs tomorrow, Copper Lane in six days and aired yesterday.
		assertEquals(MSG.getString("TVGuide.table.thisweek"), TVGuide.table.getValueAt(0, 1));
		// The expected rows are the "this week" header, Harbour Lights and Copper Lane; 'Nowhere'
		// adds no rows.
		assertEquals(3, TVGuide.table.getRowCount());
		assertEquals("Copper Lane", TVGuide.table.getValueAt(2, 0));
		// Copper Lane aired yesterday, within the last two days, so it is the first reminder.
		assertEquals("Copper Lane", TVGuide.reminderDates.get(0).getSerial_name());
		ResultSet res = conn.createStatement().executeQuery("SELECT nextEpisode FROM TVSerial WHERE name = 'Harbour Lights'");
		// nextEpisode is stored as number, title and date, for example "03x06 - X - Mar/09/2012",
		// with a three-letter month.
		assertTrue(res.next() && res.getString(1).matches("03x06 - .* - [A-Z][a-z]{2}/\\d\\d/\\d{4}"));
		conn.close();
	}

	@Test
	public void showsTheWeeksScheduleOfACountry() throws Exception {
		StandIn.start();
		UI.frame = new MyFrame();
		UI.tabbedPane = new CloseableTabbedPane(true);
		// Each country's run adds one tab, so country c is read from tab index c - 1.
		for (int country = 1; country <= 2; country++) {
			int c = country;
			// An empty result means the run reported no messages.
			assertTrue(Dialogs.run(() -> new FullScheduler(c).run(), null).isEmpty());
			Dialogs.run(() -> {}, null); // the tab is added after the run
			JTable t = (JTable) ((JScrollPane) UI.tabbedPane.getComponentAt(c - 1)).getViewport().getView();
			TreeSet<String> shows = new TreeSet<String>();
			for (int r = 0; r < t.getRowCount(); r++) shows.add(t.getValueAt(r, 1).toString());
			// Header rows have an empty show cell, so that cell is removed before the set is
			// compared.
			shows.remove("");
			assertEquals(c == 1 ? "[Dr. Finch's Cases, Harbour Lights]" : "[Copper Lane]", shows.toString());
			// The table is expected to have one row for each of the 7 days plus one row for each
			// show.
			assertEquals(7 + shows.size(), t.getRowCount());
		}
	}
}
