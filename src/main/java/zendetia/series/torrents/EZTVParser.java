/*
 * Fetches a search result page for a show name, parses it into a DOM and turns each result block,
 * up to 50, into a NewsItems holding the title, download link and date.
 */
package zendetia.series.torrents;

import zendetia.gui.objects.NewsItems;
import zendetia.utils.MiscUtils;

import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.apache.xerces.parsers.DOMParser;
import org.apache.xpath.CachedXPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class EZTVParser {
	
	
	@SuppressWarnings("deprecation")
	public static  ArrayList<NewsItems> getEZRss(String serial_name) throws Exception {
		ArrayList<NewsItems> feed = new ArrayList<NewsItems>();
		
		SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
		
	    // Spaces in the name become dots and apostrophes, question marks and colons are removed
	    // before UTF-8 URL encoding.
	    URI uri =new URI("http://eztv.it/search.php?search="+URLEncoder.encode(serial_name.replace(" ", ".").replace("'", "").replace("?", "").replace(":", ""), "UTF-8"));
	    URL ur=new URL(uri.toASCIIString());
		  
		DOMParser parser = MiscUtils.getDOMParser();
	
		parser.parse(new InputSource(ur.openStream()));
		Document response = parser.getDocument();
	
		CachedXPathAPI cxp = new CachedXPathAPI();
		NodeList nodes = cxp.selectNodeList(response,"//div[@id='placeholder']");
		for(int i = 0; i < nodes.getLength() && i < 50; i++) {
			
			Node n = nodes.item(i);
			
			// The title is all text nodes under the showname div joined together.
			NodeList nodes_c = cxp.selectNodeList(n,"div[@id='showname']//text()");
			// The link comes from the last anchor in the mirror div; a block without it or without
			// a timestamp makes the call throw, so no list is returned.
			String url = cxp.selectSingleNode(n,"div[@id='mirror']/a[position()=last()]/@href").getNodeValue();
			String time = cxp.selectSingleNode(n,"div[@id='timestamp']/text()").getNodeValue();
			StringBuilder sb = new StringBuilder();
			for(int y = 0; y < nodes_c.getLength(); y++) {
				Node nn = nodes_c.item(y);
				if(nn!=null)
				sb.append((nn).getNodeValue());
			}
			NewsItems ni = new NewsItems();
			ni.setNewsTitle(sb.toString());
			ni.setNewsLink(url);
			// The timestamp must read as day-month-year with dashes, or a ParseException ends the
			// call.
			Date pubbDate = formatter.parse(time);
			ni.setPubDate(pubbDate);
			feed.add(ni);
		}
		return feed;
	}

}
