package zendetia.series.utils;

import zendetia.ProgramFolder;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import zendetia.core.UI;

import java.io.File;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;

public class SeriesUtilsTest {

	@Rule
	public ProgramFolder tmp = new ProgramFolder();


	@Test
	public void findsEpisodeCodes() {
		assertEquals("2x05", CodeFinder.getCode("Show.S02E05.720p.HDTV.x264-LOL.mkv"));
		assertEquals("2x05-06", CodeFinder.getCode("show.s02e05e06.hdtv.avi"));
		assertEquals("12x05", CodeFinder.getCode("Show 12x05 - Title"));
		assertEquals("2x05", CodeFinder.getCode("02x05 - Pilot - Jan/05/2010"));
		assertEquals("1x05", CodeFinder.getCode("1x05 - Pilot (2010-01-05)"));
		assertEquals("", CodeFinder.getCode("Movie.1280x720.x264.mkv"));
		assertEquals("s02e05e06", CodeFinder.getCode2("Show.2x05-06.avi"));
		assertEquals("", CodeFinder.getCode2("no code"));
		assertEquals("2x05", CodeFinder.getCode3("Show.S02E05E06.avi"));
	}

	/** The tab's connection, open before the restore, still writes into the restored serial.db. */
	@Test
	public void backupAndRestoreCopyTheDataFiles() throws Exception {
		File backup = tmp.newFolder("backup");
		Statement st = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "serial.db").createStatement();
		st.executeUpdate("create table TVSerial(name)");
		FileUtils.writeStringToFile(new File(UI.programFolder + "serial.dat"), "tree", "UTF-8");
		assertTrue(BackupManager.copy(UI.programFolder, backup.getPath() + "/"));
		st.executeUpdate("insert into TVSerial values('Lost')");
		FileUtils.writeStringToFile(new File(UI.programFolder + "serial.dat"), "changed", "UTF-8");
		assertTrue(BackupManager.copy(backup.getPath() + "/", UI.programFolder));
		assertEquals("tree", FileUtils.readFileToString(new File(UI.programFolder + "serial.dat"), "UTF-8"));
		st.executeUpdate("insert into TVSerial values('Dexter')");
		ResultSet rs = st.executeQuery("select group_concat(name) from TVSerial");
		assertEquals("Dexter", rs.getString(1));
		st.getConnection().close();
	}

	@Test
	public void logLinesAreAppended() throws Exception {
		LoggerWriter.write("one", "serial_log.html");
		LoggerWriter.write("two", "serial_log.html");
		assertEquals("one<br>\ntwo<br>\n", FileUtils.readFileToString(new File(UI.programFolder + "serial_log.html"), "UTF-8"));
	}
}
