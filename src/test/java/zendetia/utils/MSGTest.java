/*
 * Checks the message bundle. It gathers every literal key passed to MSG.getString in
 * src/main/java, adds the keys the code builds at run time, and asserts that each resolves. It
 * also pins how parameters are filled and the exact texts that the code compares with literals.
 */
package zendetia.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.Test;

/** Checks the message bundle against the keys the sources pass to MSG. */
public class MSGTest {

	/** Every MSG.getString("...") key in src/main/java, and the keys built from database values, resolve. */
	@Test
	public void everySourceKeyResolves() throws Exception {
		// A TreeSet drops duplicate keys and sorts them, so the list of missing keys comes out in
		// order.
		Set<String> keys = new TreeSet<String>(Arrays.asList("GetGlueManager.pending", "GetGlueManager.ok",
				"GetGlueManager.failed", "GetGlueManager.expired", "GetGlueManager.auto", "GetGlueManager.weekly",
				"GetGlueManager.manual", "SerialOptions.ongoing", "SerialOptions.ended", "SerialMonitor.yes", "SerialMonitor.no"));
		// The key must be a single literal followed by ',' or ')', so a concatenation such as "a."
		// + b is not matched.
		Pattern call = Pattern.compile("MSG\\s*\\.\\s*getString\\s*\\(\\s*\"([^\"]*)\"\\s*[,)]");
		// The path is relative, so the test must run from the project root.
		try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
			for (Iterator<Path> it = files.iterator(); it.hasNext();) {
				Path p = it.next();
				if (!p.toString().endsWith(".java")) continue;
				Matcher m = call.matcher(new String(Files.readAllBytes(p), StandardCharsets.UTF_8));
				while (m.find()) keys.add(m.group(1));
			}
		}
		// The lower bound stops a walk that found no sources from passing with nothing checked.
		assertTrue(keys.size() > 800);
		List<String> missing = new ArrayList<String>();
		for (String k : keys)
			if (MSG.getString(k).equals("!" + k + "!")) missing.add(k);
		// Comparing with an empty list prints the missing keys when the test fails.
		assertEquals(new ArrayList<String>(), missing);
	}

	/** Parameters fill {0}, {1}...; quoted braces stay literal. */
	@Test
	public void fillsParameters() {
		assertEquals("Moving a.avi to /b", MSG.getString("General.moving", "a.avi", "/b"));
		// The quoted {inputFile} in the text stays literal, while the parameter fills a slot at
		// the end.
		String info = MSG.getString("ProfilePanel.info", "{ffmpeg} ");
		assertTrue(info.contains("<b>{inputFile}</b>") && info.endsWith("{ffmpeg} "));
	}

	/** Texts the code compares with literals. */
	@Test
	public void textsComparedWithLiterals() {
		assertEquals("Series", MSG.getString("UI.menu.series"));
		assertEquals("Albums", MSG.getString("Music.albums"));
		assertEquals("Tracks", MSG.getString("Music.tracks"));
		assertEquals("Main folder", MSG.getString("MovieManager.mainFolder"));
		// charAt(7) is '3' only when the folder text is exactly six characters, plus the added
		// space.
		assertEquals('3', (MSG.getString("MovieManager.folder") + " 3").charAt(7));
		assertTrue(MSG.getString("EpisodeManager.season").startsWith("SEASON"));
	}
}
