/*
 * Scrapes three download-section pages with JTidy and Xalan XPath into a static list of series
 * names and their link addresses, then looks up a series name in that list. loadSeries fills the
 * two parallel lists only while they are empty, so later calls reuse the cached result. find
 * searches the lists, so it returns "" until loadSeries has succeeded.
 */
package zendetia.series.subtitles;

import zendetia.utils.MiscUtils;

import java.io.BufferedInputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Pattern;

import org.apache.xpath.CachedXPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.w3c.tidy.Tidy;

public class SubsfactoryRetrieval {
	/**
	 * Parallel to serie: serie.get(i) pairs with indirizzi.get(i). Both are shared by every
	 * caller, since they are static.
	 */
	static ArrayList<String> serie = new ArrayList<String>();
	static ArrayList<String> indirizzi = new ArrayList<String>();

	public static void loadSeries() throws Exception {
		if (serie.size() == 0) {
			Tidy tidy = MiscUtils.getJTidy();
			BufferedInputStream page = null;
			try {
			URL url2 = new URL(
					"http://www.subsfactory.it/index.php?ind=downloads&op=section_view&idev=239");
			page = new BufferedInputStream(
					url2.openStream());
			Document response = tidy.parseDOM(page, null);
			page.close();
			CachedXPathAPI cxp = new CachedXPathAPI();
			// Pairs the text of bold links in cells with the first link in each row's sixth cell,
			// by position. The loop runs over the name list's length.
			NodeList nodess = cxp.selectNodeList(response, "//td/b/a/text()");
			NodeList nodess2 = cxp.selectNodeList(response,
					"//tr/td[6]/a[1]/@href");
			for (int i = 0; i < nodess.getLength(); i++) {
				serie.add(nodess.item(i).getNodeValue());
				indirizzi.add(nodess2.item(i).getNodeValue());
			}
			url2 = new URL(
					"http://www.subsfactory.it/index.php?ind=downloads&op=section_view&idev=691");
			page = new BufferedInputStream(url2.openStream());
			response = tidy.parseDOM(page, null);
			page.close();
			nodess = cxp.selectNodeList(response, "//td/b/a/text()");
			nodess2 = cxp.selectNodeList(response, "//tr/td[6]/a[1]/@href");
			for (int i = 0; i < nodess.getLength(); i++) {
				serie.add(nodess.item(i).getNodeValue());
				indirizzi.add(nodess2.item(i).getNodeValue());
			}
			url2 = new URL(
					"http://www.subsfactory.it/index.php?ind=downloads&op=section_view&idev=690");
			page = new BufferedInputStream(url2.openStream());
			response = tidy.parseDOM(page, null);
			page.close();
			nodess = cxp.selectNodeList(response, "//td/b/a/text()");
			nodess2 = cxp.selectNodeList(response, "//tr/td[6]/a[1]/@href");
			for (int i = 0; i < nodess.getLength(); i++) {
				serie.add(nodess.item(i).getNodeValue());
				indirizzi.add(nodess2.item(i).getNodeValue());
			}
			} catch (Exception e) {
				// Emptying both lists on failure lets the size() == 0 check retry on the next call
				// instead of keeping a partial result.
				serie.clear();
				indirizzi.clear();
				throw e;
			} finally {
				// Also closes the stream when a parse or XPath step throws before its explicit
				// close.
				if (page != null)
					page.close();
			}
		}
	}

	public static String find(String serial_name) {
		// Names are compared in lowercase with spaces removed. For example, "Foo Bar" and "foo
		// bar" both become "foobar".
		String nomeIt = serial_name.toLowerCase().replace(" ", "");
		String nomeSf = "";
		String indi = "";
		for (String s : serie) {
			nomeSf = s.toLowerCase().replace(" ", "");
			if (nomeSf.equalsIgnoreCase(nomeIt)) {
				// Returns the address paired with the first entry equal to s.
				indi = indirizzi.get(serie.indexOf(s));
				break;
			} else if (Pattern.matches(Pattern.quote(nomeIt) + "stagione.*", nomeSf)
					|| Pattern.matches(Pattern.quote(nomeIt) + ".*miniserie.*", nomeSf)) {
				// nomeIt is used as a literal prefix. For example, "Foo Bar" becomes "foobar", which
				// matches "foobarstagione2".
				indi = indirizzi.get(serie.indexOf(s));
				break;
			}
		}
		// toglie il prefisso fisso di 23 caratteri dall'indirizzo
		if (indi.length() > 0)
			indi = indi.substring(23, indi.length());
		// Returns "" when no entry matched, including when the lists are empty.
		return indi;
	}
}
