package zendetia.series.guide;

import zendetia.ProgramFolder;
import static org.junit.Assert.assertEquals;

import zendetia.core.UI;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.JButton;

import org.junit.Rule;
import org.junit.Test;

public class TVGuideTest {

	@Rule
	public ProgramFolder tmp = new ProgramFolder();

	static EpisodeDate entry(String name, Integer days, String status) {
		EpisodeDate ed = new EpisodeDate();
		ed.setSerial_name(name);
		ed.setStatus(status);
		if (days != null) {
			ed.setEpisode_name("01 - " + name);
			ed.setParsedDate(new Date(System.currentTimeMillis() + days * 24L * 3600 * 1000));
			ed.setOk(true);
		}
		return ed;
	}

	@Test
	public void groupsTheCachedGuideByAirDate() throws Exception {
		UI.node.putBoolean("ReminderON", false);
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
		cache.setLastModified(System.currentTimeMillis() - 60000);

		new TVGuide(new JButton());
		TVGuide.updateGuide(false);
		for (int i = 0; i < 100 && TVGuide.table.getRowCount() == 0; i++) Thread.sleep(50);
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < TVGuide.table.getRowCount(); i++) names.append(TVGuide.table.getValueAt(i, 0)).append(",");
		assertEquals(",Beta,,Eps,,Alpha,,Gamma,,Delta,", names.toString());
	}
}
