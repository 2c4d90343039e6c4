package zendetia.series.itasa;

import zendetia.ProgramFolder;
import static org.junit.Assert.assertEquals;

import zendetia.core.UI;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;

public class ItasaParserTest {

	@Rule
	public ProgramFolder tmp = new ProgramFolder();

	@Test
	public void showIdComesFromTheCachedShowsList() throws Exception {
		FileUtils.writeStringToFile(new File(UI.programFolder + "itasaShows.xml"), "<root><data><shows>"
				+ "<show><id>3</id><name>Lost</name></show><show><id>12</id><name>The Show</name></show>"
				+ "</shows></data></root>", "UTF-8");
		assertEquals("12", ItasaParser.getItasaID("the show"));
		assertEquals("", ItasaParser.getItasaID("Missing"));
	}
}
