package zendetia.series.torrents;

import zendetia.gui.objects.Feed;
import zendetia.gui.objects.NewsItems;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Classe per lettura di un feed RSS generico
 *
 */
public class TinyFeedReader{
		
	Feed rss=new Feed();
	HttpURLConnection httpcon;
	/**
	 * The first connection failure throws, later ones return null. end() also sets this, so a
	 * failing read after end() returns null.
	 */
	boolean end=false;
	
	/**
     * Costruisce un oggetto di tipo Feed RSS leggendo da un URL.
     * @param url Indirizzo del feed RSS.
     */
	public Feed read(URL url)throws Exception{
		ArrayList<NewsItems> Raccolta=new ArrayList<NewsItems>();
		XMLInputFactory factory = XMLInputFactory.newInstance();
		// External entities in the fetched XML are not resolved.
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		InputStream in=null;
		boolean item=false;
		boolean feed_title=true;
		boolean image=false;
		String newsLink="http://";
		String newsTitle="";
		
		Date pubDate=null;
		ArrayList<String> errors=new ArrayList<String>();
		int err=0;


		try{
			httpcon = (HttpURLConnection) url.openConnection();
			// Only the connect step has a 10 s limit.
			httpcon.setConnectTimeout(10000);
		    in= httpcon.getInputStream();
		} catch (Exception e) {
			if(!end){
				end=true;
				throw new Exception("Connection error");
			}else{
				return null;
			}
		} 

	      
		XMLStreamReader parser =  factory.createXMLStreamReader(in) ;

		// SPACE stands for "nothing to handle", so a step that failed to parse is skipped.
		int event=XMLStreamConstants.SPACE;
		// any error while reading stops the parsing and returns what was read so far
		try{
			while(true){
				
				try{
					event = parser.next(); 
				}catch (XMLStreamException e){
					errors.add(e.getMessage());
					event = XMLStreamConstants.SPACE; 
					err++;
					// The tenth parse error ends reading, keeping the items collected so far.
					if(err==10)
						throw new Exception();
				}
				
				if(event == XMLStreamConstants.END_DOCUMENT) {
					parser.close();
					in.close();
					break;
				}
				
				if(event == XMLStreamConstants.START_ELEMENT) {

					// "item" is the RSS element and "entry" the Atom one.
					if(parser.getLocalName().equals("item") || parser.getLocalName().equals("entry")){
						item=true;
						newsLink="http://";
						newsTitle="";
						pubDate=null;
					}
					
					if(parser.getLocalName().equals("title") && !image){
						if(item){
							try{
								// Media-prefixed titles are skipped. A title with no prefix makes
								// getPrefix fail, and its text is read in the catch.
								if(!parser.getPrefix().equals("media")){
									newsTitle = parser.getElementText(); 					
								}
							}catch(Exception e){
								newsTitle = parser.getElementText(); 		
							}
							
						}else{
							// Outside items, only the first title becomes the feed title.
							if(feed_title){
								rss.setFeed_title(parser.getElementText());
								feed_title=false;
							}
						}
					}
	
	
					if(item && parser.getLocalName().equals("link") ){
						try{
							// Atom links carry the address in an attribute. When there is no
							// href attribute the element text is used, as in RSS.
							String href = parser.getAttributeValue(null, "href");
							if(href != null){ //lettura link
								newsLink = href;
							}else{
								newsLink = parser.getElementText();
							}
						}catch(Exception e){
							newsLink = parser.getElementText(); 	
						}
					}
					
					// Dates in the RFC 822 form in English or in ISO 8601 form are read. A date
					// that fails to parse is recorded as an error and left empty.
					if(parser.getLocalName().equals("pubDate") || parser.getLocalName().equals("published") || parser.getLocalName().equals("date") || parser.getLocalName().equals("lastBuildDate") ){
						String pattern = "EEE, d MMM yyyy HH:mm:ss Z";
	
						SimpleDateFormat sdf = new SimpleDateFormat(pattern,Locale.ENGLISH);
						String dateText = parser.getElementText() .trim();
						try{
							pubDate= sdf.parse(dateText);
						}catch(ParseException pe){
							try{
								pubDate= Date.from(OffsetDateTime.parse(dateText).toInstant());
							}catch(DateTimeParseException de){
								errors.add(pe.getMessage());
								pubDate=null;
							}
						}
					}
					
				}
				
	
				if(event == XMLStreamConstants.END_ELEMENT) {
	
					if(parser.getLocalName().equals("image")){
						image=false;
					} 
	
					if(parser.getLocalName().equals("item") || parser.getLocalName().equals("entry")){
						
						// Link, title and date are reset when an item starts, so an item lacking one
						// keeps the default value.
						NewsItems notizia=new NewsItems();
						notizia.setNewsLink(newsLink);
						notizia.setNewsTitle(newsTitle);
						notizia.setPubDate(pubDate);
						Raccolta.add(notizia);
						item=false;
	
					} 
				} 
			} 
		}catch (Exception e){
			errors.add("Reading interrupted: "+e.getMessage());
		}finally{
			try{ parser.close(); }catch(XMLStreamException e){}
			try{ in.close(); }catch(IOException e){}
		}
		
		rss.setRaccolta(Raccolta);
		return rss;	
	}

    public void end(){
    	end=true;
    	httpcon.disconnect();
    	rss=null;
    }
}
