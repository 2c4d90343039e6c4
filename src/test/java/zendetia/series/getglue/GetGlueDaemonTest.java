/*
 * Tests GetGlueDaemon against the CheckIns table in serial.db: a due check-in without a token must
 * be marked failed, a weekly one missed ten days ago must expire and be re-added fourteen days
 * after its date, and a check-in with a token must end as ok with its stickers stored. One test
 * checks that GetGlueManager.objectId builds the object id from the ggname column of TVSerial. The
 * two daemon tests run it on its own thread, poll the table through status(), and then interrupt
 * it.
 */
package zendetia.series.getglue;

import zendetia.ProgramFolder;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import zendetia.core.UI;
import zendetia.series.TVSeriesTab;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;

public class GetGlueDaemonTest {

	@Rule
	public ProgramFolder tmp = new ProgramFolder();
	@Rule
	public GlueAccount glue = new GlueAccount();

	private static String status(Statement st, String where) throws Exception {
		// The where text is pasted into the query as given. The result is the status of the first
		// matching row, or null when no row matches.
		ResultSet rs = st.executeQuery("SELECT status FROM CheckIns WHERE " + where);
		return rs.next() ? rs.getString(1) : null;
	}

	/**
	 * A due check-in without credentials fails; a weekly one missed 10 days ago expires and comes
	 * back at the same time 14 days after its date; the daemon stops when interrupted.
	 */
	@Test
	public void daemonRunsDueCheckInsAndReschedulesMissedWeeklyOnes() throws Exception {
		// An empty GGtoken means there are no credentials, which is why the 'Due' row is expected
		// to end as failed.
		UI.node.put("GGtoken", "");
		UI.node.putBoolean("GetGlueShutdown", false);
		SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd HH:mm");
		// Dates are kept to the minute. In the last five seconds of a minute (for example at
		// 12:00:57) the test waits until 12:01:02, so that "now" cannot roll over into the next
		// minute before the daemon reads it.
		if (new Date().getTime() / 1000 % 60 > 55) Thread.sleep(5000);
		String now = f.format(new Date());
		// Formatting and then parsing cuts the time to the minute, so the stored string and missed
		// are exactly equal, and adding 14 days to missed lands on the minute the daemon should
		// write.
		Date missed = f.parse(f.format(new Date(System.currentTimeMillis() - 10 * 86400000L)));
		Connection conn = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "serial.db");
		Statement st = conn.createStatement();
		st.executeUpdate(GetGlueTab.tableCreation);
		// The values are the date, the serial name, the status, the kind ('auto' or 'weekly') and
		// an empty stickers column.
		st.executeUpdate("INSERT INTO CheckIns VALUES ('" + now + "', 'Due', 'pending', 'auto', '')");
		st.executeUpdate("INSERT INTO CheckIns VALUES ('" + f.format(missed) + "', 'Weekly', 'pending', 'weekly', '')");

		// For a date 10 days ago, the rescheduled row lies 4 days in the future at the same hour
		// and minute.
		String next = "serial = 'Weekly' AND date = '" + f.format(new Date(missed.getTime() + 14 * 86400000L)) + "'";
		Thread daemon = new Thread(new GetGlueDaemon());
		daemon.start();
		// the rescheduled row is the last write of the daemon's first pass
		for (int i = 0; i < 200 && status(st, next) == null; i++) Thread.sleep(100);
		// The daemon must react to interrupt and stop within 5 seconds; otherwise the isAlive
		// assertion fails.
		daemon.interrupt();
		daemon.join(5000);
		assertFalse(daemon.isAlive());
		assertEquals("failed", status(st, "serial = 'Due'"));
		assertEquals("expired", status(st, "serial = 'Weekly' AND date = '" + f.format(missed) + "'"));
		assertEquals("pending", status(st, next));
		conn.close();
	}

	/** A series checks in on the GetGlue name stored in its options. */
	@Test
	public void seriesCheckInOnTheirStoredGetGlueName() throws Exception {
		Connection conn = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "serial.db");
		conn.createStatement().executeUpdate(TVSeriesTab.tableCreation);
		conn.createStatement().executeUpdate("INSERT INTO TVSerial(name, ggname) VALUES('The Office', 'the_office_us')");
		conn.close();
		// The result is the category, a slash and the stored ggname, not the series' display name.
		assertEquals("tv_shows/the_office_us", GetGlueManager.objectId("tv_shows", "The Office"));
	}

	/** With the token, the daemon checks a due series in and keeps the stickers it unlocked on its row. */
	@Test
	public void daemonChecksInDueSeriesWithTheToken() throws Exception {
		// With the right verifier the token is stored in GGtoken, which the daemon then uses.
		glue.authorize(true);
		GlueAccount.series("Red Meadow");
		SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd HH:mm");
		if (new Date().getTime() / 1000 % 60 > 55) Thread.sleep(5000);
		Connection conn = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "serial.db");
		Statement st = conn.createStatement();
		st.executeUpdate(GetGlueTab.tableCreation);
		st.executeUpdate("INSERT INTO CheckIns VALUES ('" + f.format(new Date()) + "', 'Red Meadow', 'pending', 'auto', '')");
		Thread daemon = new Thread(new GetGlueDaemon());
		daemon.start();
		// Polls for up to 20 seconds while the row is still pending.
		for (int i = 0; i < 200 && status(st, "serial = 'Red Meadow'").equals("pending"); i++) Thread.sleep(100);
		daemon.interrupt();
		assertEquals("ok", status(st, "serial = 'Red Meadow'"));
		ResultSet rs = st.executeQuery("SELECT stickers FROM CheckIns");
		// The stickers column is expected to begin with the key of the unlocked sticker.
		assertTrue(rs.getString(1).startsWith("farmhand"));
		conn.close();
	}
}
