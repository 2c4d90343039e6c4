/*
 * Looks up a game by name through the TheGamesDB GetGame API and fills a Game with the front cover
 * thumbnail URL of the best match. The first result whose Platform equals the console, compared
 * without spaces and case, wins; otherwise the first result is used. Errors are printed, and the
 * Game is returned with only what was set before the failure.
 */
package zendetia.games;

import java.net.URL;
import java.net.URLEncoder;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xpath.CachedXPathAPI;
import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GameDBParser {
		
		public static Game searchGame(String name,String console){
			Game g=new Game();
			// Underscores are dropped from the name, and spaces and case from the console, so
			// Super Nintendo becomes supernintendo and matches a Platform of Super Nintendo.
			name=name.replace("_","");
			console=console.replace(" ", "").toLowerCase();
			
			Document doc = null;			
			URL url = null;
			DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
			domFactory.setNamespaceAware(true);
			Node real_node=null;
			try{
				// do not resolve external entities from the remote document
				domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				domFactory.setExpandEntityReferences(false);
				DocumentBuilder builder = domFactory.newDocumentBuilder();
				url=new URL("http://thegamesdb.net/api/GetGame.php?name="+URLEncoder.encode(name, "UTF-8"));
				doc = builder.parse(url.openStream());
				CachedXPathAPI cxp=new CachedXPathAPI();
				NodeList nodes=cxp.selectNodeList(doc,"/Data/Game");
				for (int i = 0; i < nodes.getLength(); i++) {
					Node n = nodes.item(i);
					// The first result is kept as the fallback in case no Platform matches.
					if(i==0){
						real_node=n;
					}
					
					Node np=XPathAPI.selectSingleNode(n, "./Platform");
					String platform_s=np==null?"":np.getTextContent();
					if(console.equals(platform_s.replace(" ","").toLowerCase())){
						real_node=n;
						break;
					}
				}
				
				//Cover Front
				Node cp=XPathAPI.selectSingleNode(real_node, "./Images/boxart[@side='front']/@thumb");
				String cover_front=cp==null?"":cp.getTextContent();
				// With no front boxart thumb, the URL is just the banners base path.
				cover_front="http://thegamesdb.net/banners/"+cover_front;
				g.setCover_front(cover_front);
			}catch(Exception e){
				e.printStackTrace();
			}
			return g;
		}
}
