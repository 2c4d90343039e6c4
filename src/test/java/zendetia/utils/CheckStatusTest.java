/*
 * Opens the CheckStatus dialog on the event thread and reads its site table from the test thread.
 * Each row's status column is polled until it no longer shows the CHECKING text, and the names and
 * results are then compared in row order. Only Fenopy, the site for the domain passed to
 * StandIn.start, is expected to be KO.
 */
package zendetia.utils;

import static org.junit.Assert.assertEquals;

import zendetia.StandIn;
import zendetia.Windows;

import java.awt.EventQueue;

import javax.swing.JDialog;
import javax.swing.JTable;

import org.junit.After;
import org.junit.Test;

public class CheckStatusTest {

	@After
	public void siteUp() throws Exception {
		StandIn.start();
	}

	/**
	 * The timeout bounds the polling loops, which have no limit of their own.
	 */
	@Test(timeout = 60000)
	public void everySiteThatAnswersIsOKAndOneThatIsDownIsKO() throws Exception {
		StandIn.start("fenopy.se");
		EventQueue.invokeLater(() -> new CheckStatus().check());
		JDialog d = Windows.dialog(MSG.getString("CheckStatus.title"));
		JTable t = Windows.find(d.getContentPane(), JTable.class);
		StringBuilder statuses = new StringBuilder();
		for (int i = 0; i < t.getRowCount(); i++) {
			// Column 0 holds the site name and column 2 its status, and each row is re-read every
			// 50 ms.
			while (t.getValueAt(i, 2).equals(MSG.getString("CheckStatus.CHECKING")))
				Thread.sleep(50);
			statuses.append(t.getValueAt(i, 0)).append('=').append(t.getValueAt(i, 2)).append(' ');
		}
		// The dialog is disposed on the event thread.
		EventQueue.invokeLater(() -> d.dispose());
		assertEquals("Itasa=OK Subsfactory=OK Addic7ed=OK EZTV=OK Karmorra=OK Isohunt=OK SpoilerTV=OK TelevisionTunes=OK TVRage=OK "
				+ "TVDB=OK TMDB=OK The Giant Bomb=OK Eurogamer=OK LastFM=OK TVFanArt=OK GetGlue=OK Fenopy=KO Extratorrent=OK ", statuses.toString());
	}
}
