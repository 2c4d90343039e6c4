/*
 * Tests GetGlueManager: authorization through GlueAccount, check-ins for series and movies, the
 * stickers dialog, and a limit of forty check-ins a day kept in UI.reservedNode. Each test
 * authorizes first so that GGtoken holds a working token. The sticker test finds the dialog among
 * the open windows and collects its labels through the recursive stickers helper.
 */
package zendetia.series.getglue;

import zendetia.ProgramFolder;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import zendetia.core.UI;
import zendetia.rss.Dialogs;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;

import org.junit.Rule;
import org.junit.Test;

public class GetGlueManagerTest {

	@Rule
	public ProgramFolder tmp = new ProgramFolder();
	@Rule
	public GlueAccount glue = new GlueAccount();

	@Test
	public void authorizeTakesTheVerifierShownForItsRequestToken() throws Exception {
		// A wrong verifier makes authorizeApp fail with an IOException, and GGtoken stays empty.
		assertTrue(glue.authorize(false) instanceof IOException);
		assertEquals("", UI.node.get("GGtoken", ""));
		// With the right verifier nothing is thrown, a token is saved, and the account name "lena"
		// is stored as GetGlueUser.
		assertNull(glue.authorize(true));
		assertFalse(UI.node.get("GGtoken", "").isEmpty());
		assertEquals("lena", UI.node.get("GetGlueUser", ""));
	}

	/** A series page's check-in adds its row to the history shown, with the stickers; an unknown token fails. */
	@Test
	public void seriesCheckInAddsAHistoryRowWithItsStickers() throws Exception {
		glue.authorize(true);
		GlueAccount.series("Harbour Lights");
		assertTrue(GetGlueManager.doCheckIn("Harbour Lights", false, "", "tv_shows").isStatus());
		// Waits for the event queue to run everything queued before this empty task, so the
		// history row added by the check-in is in the table before it is read.
		EventQueue.invokeAndWait(() -> {});
		// Column 1 holds the series name and column 4 the stickers, which are expected to start
		// with the series' sticker key.
		assertEquals("Harbour Lights", GetGlueTab.oldChecks.getValueAt(0, 1));
		assertTrue(GetGlueTab.oldChecks.getValueAt(0, 4).toString().startsWith("harbour_lights"));
		UI.node.put("GGtoken", "unknown");
		// An unknown token must fail with this message; the list form shows it is the only one
		// reported.
		assertEquals("[Unknown access token]", Dialogs.run(() -> GetGlueManager.doCheckIn("Harbour Lights", false, "", "tv_shows"), null).toString());
	}

	@Test
	public void movieCheckInUnlocksItsStickers() throws Exception {
		glue.authorize(true);
		CheckInResult r = GetGlueManager.doCheckIn("The Paper Lantern/Ann Reyes", false, "", "movies");
		assertTrue(r.isStatus());
		assertEquals("movie_night", r.getStickers().get(0).getKey());
	}

	/** The stickers button shows the user's stickers with their pictures; an unknown user is an error. */
	@Test
	public void stickersOfTheUserAreShownWithTheirPictures() throws Exception {
		glue.authorize(true);
		GlueAccount.series("The Quiet Hours");
		GetGlueManager.doCheckIn("The Quiet Hours", true, "", "tv_shows");
		GetGlueManager.getStickers("lena");
		List<JLabel> stickers = new ArrayList<JLabel>();
		// Only showing CustomDialogGetGlue windows are searched, so dialogs left over from other
		// tests are not counted.
		for (Window w : Window.getWindows())
			if (w instanceof CustomDialogGetGlue && w.isShowing()) stickers(w, stickers);
		assertFalse(stickers.isEmpty());
		for (JLabel l : stickers)
			assertTrue(l.getIcon() != null);
		try {
			GetGlueManager.getStickers("nobody");
			fail();
		} catch (Exception e) {
			// getStickers must throw for a user it does not know, with exactly this message.
			assertEquals("Unknown user: nobody", e.getMessage());
		}
	}

	/**
	 * Depth-first search that collects every JLabel with a tool tip, at any depth under c; labels
	 * without a tool tip are skipped.
	 */
	static void stickers(Component c, List<JLabel> found) {
		if (c instanceof JLabel && ((JLabel) c).getToolTipText() != null) found.add((JLabel) c);
		if (c instanceof java.awt.Container) for (Component k : ((java.awt.Container) c).getComponents()) stickers(k, found);
	}

	/** Forty check-ins a day: the 41st is refused, and a day after the first ones the count starts again. */
	@Test
	public void fortyCheckInsADay() throws Exception {
		glue.authorize(true);
		GlueAccount.series("Copper Lane");
		// The count starts at 39 in a window that began now: the first check-in below makes 40 and
		// is allowed, and the next one would be the 41st and is refused.
		UI.reservedNode.putLong("startDate", System.currentTimeMillis());
		UI.reservedNode.putInt("ggCount", 39);
		assertTrue(GetGlueManager.doCheckIn("Copper Lane", true, "", "tv_shows").isStatus());
		assertFalse(GetGlueManager.doCheckIn("Copper Lane", true, "", "tv_shows").isStatus());
		// Moving startDate back one full DAY ends the window, so the next check-in starts a new
		// count, which then reads 1.
		UI.reservedNode.putLong("startDate", System.currentTimeMillis() - GetGlueManager.DAY);
		assertTrue(GetGlueManager.doCheckIn("Copper Lane", true, "", "tv_shows").isStatus());
		assertEquals(1, UI.reservedNode.getInt("ggCount", 0));
	}
}
