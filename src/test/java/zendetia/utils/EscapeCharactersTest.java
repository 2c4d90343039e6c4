/*
 * Tests how EscapeCharacters turns text into a file name, and that FeedNode.getIcon finds a
 * favicon saved under the escaped form of its address.
 */
package zendetia.utils;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.URL;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zendetia.core.UI;
import zendetia.gui.objects.FeedNode;

public class EscapeCharactersTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void escapeGivesOneSafeNameAndKeepsSpacesAndBrackets() {
		assertEquals("http___www.site.com_a_b=1", EscapeCharacters.escape("http://www.site.com/a?b=1"));
		assertEquals("Alien_ Resurrection (1997)", EscapeCharacters.escape("Alien: Resurrection (1997)"));
		String once = EscapeCharacters.escape("a\\b*c\"d<e>f|g");
		assertEquals("a_b_c_d_e_f_g", once);
		// Escaping is idempotent: an escaped name comes back unchanged.
		assertEquals(once, EscapeCharacters.escape(once));
		assertEquals("", EscapeCharacters.getInvalidCharacters("Season 1"));
		// Each invalid character is listed once, in order of first appearance: "a/b:c/d" gives
		// "/:".
		assertEquals("/:", EscapeCharacters.getInvalidCharacters("a/b:c/d"));
	}

	@Test
	public void bookmarkIconIsFoundUnderTheNameItWasSavedWith() throws Exception {
		// The trailing slash is needed because paths are built by concatenation.
		UI.programFolder = tmp.getRoot().getPath() + "/";
		String address = "http://www.site.com/";
		// named as AddFavAction saves a favicon
		new File(UI.programFolder + "BrowserIcons").mkdir();
		File icon = new File(UI.programFolder + "BrowserIcons" + "/_icon_" + EscapeCharacters.escape(address) + ".ico");
		icon.createNewFile();
		FeedNode node = new FeedNode("Site");
		node.setAddress(new URL(address));
		// getIcon is given only the folder name and must rebuild the same escaped file name from
		// the node's address.
		assertEquals(icon.getPath(), node.getIcon("BrowserIcons"));
	}
}
