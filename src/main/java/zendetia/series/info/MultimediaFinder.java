/*
 * Collects artwork and cast details for a series from remote XML and HTML sources. getDocument
 * fetches a series' banners or actors XML once into a SeriesXML folder under the program folder.
 * It serves later requests from that file and tries a refetch when the file is older than the
 * cache time. getPosters, getImages, getBanners and getCharacters run XPath queries over that
 * document and turn the matched paths into absolute image URLs, while getClearBanners fetches an
 * XML feed and an HTML page directly, without the cache. Results go into instance lists that are
 * never cleared, so a second call on one instance returns the earlier entries followed by the new
 * ones.
 */
package zendetia.series.info;

import zendetia.core.UI;
import zendetia.series.TVSeriesTab;
import zendetia.series.objects.Character;
import zendetia.utils.MiscUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xpath.CachedXPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The Class MultimediaFinder.
 */
public class MultimediaFinder
{
	/**
	 * Each getter fills its own list and returns the list object itself, so the caller and this
	 * instance share it.
	 */
	ArrayList<String> posters = new ArrayList<String>();
	ArrayList<String> images = new ArrayList<String>();
	ArrayList<String> banners = new ArrayList<String>();
	ArrayList<String> clear_banners = new ArrayList<String>();
	ArrayList<Character> characters = new ArrayList<Character>();
	
	/**
	 * Shared by the getters; getClearBanners uses it for the XML feed but a separate local
	 * instance for the HTML page.
	 */
	final CachedXPathAPI cxp = new CachedXPathAPI();
	
	/**
	 * Getting series posters
	 */
	public ArrayList<String> getPosters(String id) throws Exception 
	{				
	    Document doc = getDocument(id, "banners");
        // Poster paths get the cached-thumbnail prefix, unlike the fanart and series banners
        // below.
        NodeList nodes = cxp.selectNodeList(doc, "/Banners/Banner[BannerType/text()=\"poster\"]/BannerPath/text()");
        for (int i = 0; i < nodes.getLength(); i++) {
		String img = "http://www.thetvdb.com/banners/_cache/" + nodes.item(i).getNodeValue();
		posters.add(img);
	}
	return posters;
    }
	
	/**
	 * Getting series backgrounds
	 */
	public ArrayList<String> getImages(String id) throws Exception 
	{				
	    Document doc = getDocument(id, "banners");
        // For fanart the ThumbnailPath is taken rather than the full BannerPath.
        NodeList nodes = cxp.selectNodeList(doc, "/Banners/Banner[BannerType/text()=\"fanart\"]/ThumbnailPath/text()");
        for (int i = 0; i < nodes.getLength(); i++) {
		String img = "http://www.thetvdb.com/banners/" + nodes.item(i).getNodeValue();
		images.add(img);
	}
	return images;
    }
	
	/**
	 * Gets the banners.
	 *
	 * @param id the id
	 * @return the banners
	 * @throws Exception the exception
	 */
	public ArrayList<String> getBanners(String id) throws Exception 
	{				
	    Document doc = getDocument(id, "banners");
        NodeList nodes = cxp.selectNodeList(doc, "/Banners/Banner[BannerType/text()=\"series\"]/BannerPath/text()");
        for (int i = 0; i < nodes.getLength(); i++) {
		String img = "http://www.thetvdb.com/banners/" + nodes.item(i).getNodeValue();			
		banners.add(img);
	}
	return banners;
    }
	
	/**
	 * Getting series characters
	 */
	public ArrayList<Character> getCharacters(String id) throws Exception 
	{				
		Document doc = getDocument(id, "actors");
		// Each name is looked up again to find its image and role, so if two actors share a name
		// both get the first matching Actor's image and role.
		NodeList nodes = cxp.selectNodeList(doc, "/Actors/Actor/Name/text()");
		for (int i = 0; i < nodes.getLength(); i++) {
			String actorName = nodes.item(i).getNodeValue();
			// The name goes through xpathLiteral so that quotes inside a name do not break the
			// XPath expression.
			Node imageNode = cxp.selectSingleNode(doc, "/Actors/Actor" + "[Name=" + xpathLiteral(actorName) + "]/Image/text()");
			Character character = new Character();
			// Actors with no Image element get a fixed placeholder image URL; the role is set only
			// when a Role text exists, otherwise the Character keeps its default name.
			if (imageNode != null)
				character.setImgURL("http://www.thetvdb.com/banners/_cache/" + imageNode.getNodeValue());
			else
				character.setImgURL("http://thetvdb.com/banners/actors/0.jpg");	
			character.setActor(actorName);	
			Node roleNode = cxp.selectSingleNode(doc, "/Actors/Actor" + "[Name=" + xpathLiteral(actorName) + "]/Role/text()");
			if (roleNode != null)
				character.setName(roleNode.getNodeValue());
			characters.add(character);
		}
		return characters;
    }	

	/**
	 * Quotes a string as an XPath 1.0 literal, which has no escape syntax: double quotes if it has
	 * none, else single quotes, else a concat of pieces. For a"b'c the third branch yields
	 * concat("a",'"',"b'c").
	 */
	private static String xpathLiteral(String s)
	{
		if (s.indexOf('"') < 0) return "\"" + s + "\"";
		if (s.indexOf('\'') < 0) return "'" + s + "'";
		return "concat(\"" + s.replace("\"", "\",'\"',\"") + "\")";
	}
	
	/**
	 * Gets the document.
	 *
	 * @param id the id
	 * @return the document
	 * @throws Exception the exception
	 */
	public static Document getDocument(String id, String type) throws Exception
	{
		Document doc = null;
		URL url = null;
	    DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
	    domFactory.setNamespaceAware(true); 
	    // no external entities or DTDs from downloaded XML
	    domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    domFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	    domFactory.setExpandEntityReferences(false);
	    DocumentBuilder builder = domFactory.newDocumentBuilder();
		// Cache files are named id_type.xml inside SeriesXML; mkdir creates only this one folder,
		// so the program folder must already exist for the write to succeed.
		String xmlFolder = UI.programFolder + "SeriesXML";
		File folder = new File(xmlFolder);
		if (!folder.exists()) folder.mkdir();
		File file = new File(xmlFolder + "/" + id + "_" + type + ".xml");
		// On the first request for this id and type, the document is parsed straight from the
		// network and written to the cache file by an identity Transformer.
		if (!file.exists()) {
			url = new URL("http://thetvdb.com/YOUR_TVDB_API_KEY/series/" + id + "/" + type + ".xml");
			doc = builder.parse(url.openStream());
			Source source = new DOMSource(doc); 
			// Any %20 in the path is turned back into a space before the file is written.
			Result result = new StreamResult(file.toString().replaceAll("%20", " ")); 
			Transformer xformer = TransformerFactory.newInstance().newTransformer(); 
			xformer.transform(source, result);
		} else { doc = builder.parse(new FileInputStream(file)); }
		// Ages are in milliseconds: a refetch is tried only when the file's modification time is
		// more than cacheTime before now.
		long today = (new Date()).getTime();
		if (file.exists()) {
			if ((today - file.lastModified()) > TVSeriesTab.cacheTime) {
				doc = builder.parse(new FileInputStream(file));
				boolean ok = true;
				file = new File(xmlFolder + "/" + id + "_" + type + ".xml");
				Document newDoc = null;
				// A failed download sets ok to false, so the stale cached document is returned
				// instead of an exception.
				try {
					url = new URL("http://thetvdb.com/YOUR_TVDB_API_KEY/series/" + id + "/" + type + ".xml");
					newDoc = builder.parse(url.openStream());
				} catch (Exception e) { ok = false; }
				if (ok) {
					// The old file is deleted and rewritten only after a successful download, so a
					// network failure keeps the existing cache.
					file.delete();
					Source source = new DOMSource(newDoc);
					Result result = new StreamResult(file.toString().replaceAll("%20", " ")); 
					Transformer xformer = TransformerFactory.newInstance().newTransformer(); 
					xformer.transform(source, result);
					doc = newDoc;
				}
			} 
		}
		return doc;
	}
	
	/**
	 * Getting series logotypes
	 */
	public ArrayList<String> getClearBanners(String id) throws Exception 
	{	
		DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
		domFactory.setNamespaceAware(true); 
		// no external entities or DTDs from downloaded XML
		domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		domFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		domFactory.setExpandEntityReferences(false);
		DocumentBuilder builder = domFactory.newDocumentBuilder();
		// Logos come from two sources fetched on every call: first the url attributes of the
		// feed's clearlogo elements, used as given, then links from the HTML page.
		URL url = new URL("http://fanart.tv/api/fanart.php?id=" + id);
		HttpURLConnection httpcon = (HttpURLConnection)url.openConnection();
		// Both requests send the same browser-style User-Agent header.
		httpcon.addRequestProperty("User-Agent", "Mozilla/4.76");
	    Document doc;
	    try {
	    	doc = builder.parse(httpcon.getInputStream());
	    } finally {
	    	httpcon.disconnect();
	    }
	    NodeList nodes = this.cxp.selectNodeList(doc, "/fanart/clearlogos/clearlogo/@url");
	    for (int i = 0; i < nodes.getLength(); i++) {
	      String img = nodes.item(i).getNodeValue();
	      clear_banners.add(img);
	    }	    
		CachedXPathAPI cxp = new CachedXPathAPI();
	    url = new URL("http://fanart.tv/series/" + id);
	    httpcon = (HttpURLConnection)url.openConnection();
	    httpcon.addRequestProperty("User-Agent", "Mozilla/4.76");
	    Document response;
	    try {
	    	BufferedInputStream page = new BufferedInputStream(httpcon.getInputStream());
	    	try {
	    		// JTidy turns the HTML into a DOM so that XPath can query it.
	    		response = MiscUtils.getJTidy().parseDOM(page, null);
	    	} finally {
	    		page.close();
	    	}
	    } finally {
	    	httpcon.disconnect();
	    }
	    // Matches the hrefs of anchors with rel hdtvlogo, which are site-relative, hence the host
	    // prefix below.
	    NodeList logoNodes = cxp.selectNodeList(response, "//li/div/a[@rel='hdtvlogo']/@href");
	    for (int i = 0; i < logoNodes.getLength(); i++) {
	    	String img = "http://fanart.tv" + logoNodes.item(i).getNodeValue();
	    	clear_banners.add(img);
	    }
	    return clear_banners;
	}
}
