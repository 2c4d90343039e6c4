package zendetia.games;

import zendetia.core.UI;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xpath.CachedXPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Giant Bomb client: detail documents of games and platforms, cached as GamesXML/<type>_<id>.xml.
 */
public class VideogameParser {

	/**
	 * Returns the detail document of a "game" or a "console"; refresh downloads it again even
	 * when it is cached.
	 */
	public static Document getDocument(String id, boolean refresh, String resourceType) throws Exception {
		DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
		// remote XML: do not resolve external entities
		domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		domFactory.setExpandEntityReferences(false);
		DocumentBuilder builder = domFactory.newDocumentBuilder();
		File folder = new File(UI.programFolder + "GamesXML");
		folder.mkdirs();
		File file = new File(folder, resourceType + "_" + id + ".xml");
		if (file.exists() && !refresh) return builder.parse(file);
		String resource = resourceType.equals("console") ? "platform" : "game";
		URL url = new URL("http://api.giantbomb.com/" + resource + "/" + id + "/?api_key=YOUR_API_KEY&format=xml");
		// Parsed before it is cached, so a failed download leaves no broken file behind.
		Document doc = builder.parse(url.openStream());
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(file));
		return doc;
	}

	/**
	 * URLs of the images of a platform, its main image first.
	 */
	public static ArrayList<String> getPlatformImages(String id, String name) throws Exception {
		ArrayList<String> images = new ArrayList<String>();
		NodeList nodes = new CachedXPathAPI().selectNodeList(getDocument(id, false, "console"),
				"/response/results/image/super_url/text() | /response/results/images/image/super_url/text()");
		for (int i = 0; i < nodes.getLength(); i++)
			images.add(nodes.item(i).getNodeValue());
		return images;
	}
}
