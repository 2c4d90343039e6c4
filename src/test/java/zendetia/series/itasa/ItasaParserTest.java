package zendetia.series.itasa;

import static org.junit.Assert.assertEquals;

import zendetia.core.PrefManager;
import zendetia.core.UI;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ItasaParserTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void showIdComesFromTheCachedShowsList() throws Exception {
		UI.programFolder = tmp.getRoot().getPath() + "/";
		UI.node = new PrefManager();
		FileUtils.writeStringToFile(new File(UI.programFolder + "itasaShows.xml"), "<root><data><shows>"
				+ "<show><id>3</id><name>Lost</name></show><show><id>12</id><name>The Show</name></show>"
				+ "</shows></data></root>", "UTF-8");
		assertEquals("12", ItasaParser.getItasaID("the show"));
		assertEquals("", ItasaParser.getItasaID("Missing"));
	}
}
