/*
 * Reads an RSS or Atom feed, from a local file or over HTTP through an optional configured proxy,
 * into a Feed that holds the feed's title, source link, date and logo plus a list of torrent news
 * items. A single StAX pull loop walks the events; boolean flags track where the parser stands,
 * and per-item values build up until an item or entry end tag turns them into a NewsItemTorrent.
 * Dates go through dateConverter. Stream errors are collected in the Feed, and reading stops at
 * the tenth one or at any other failure, keeping the items parsed so far.
 */
package zendetia.series.torrents;

import zendetia.core.UI;
import zendetia.gui.objects.Feed;
import zendetia.gui.objects.NewsItemTorrent;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class CustomFeedReader {

	/**
	 * Created once per reader, so every call to read fills and returns this same Feed object.
	 */
	Feed rss= new Feed();
	
	HttpURLConnection httpcon;
	
	/**
	 * When file is true the URL is opened directly with openStream; otherwise an HTTP connection
	 * is used.
	 */
	@SuppressWarnings("deprecation")
	public Feed read(URL url, boolean load, boolean file) throws Exception {
    	ArrayList<NewsItemTorrent> Raccolta= new ArrayList<NewsItemTorrent>();
    	XMLInputFactory factory = XMLInputFactory.newInstance();
        
    	InputStream in = null;
    	
    // item marks being inside an item or entry; text and source switch on collecting characters
    // into the body and the author; image keeps a feed image's title from becoming the feed title;
    // checklogo, feed_title and linkok let only the first matching element count; description and
    // encoded record which body element has claimed the text.
    boolean item=false, text=false, source=false, checklogo=true, feed_title=true, linkok=true, 
    		description=false, encoded=false, image=false;
			String info="";
			String newsLink="http://", newsTitle="", newsText="", newsAuthor=""; Date pubDate=null;
			String imageLink=null;
			ArrayList<String> Categories= new ArrayList<String>();
			
			// Item ID, counting from 0 in document order.
			int c=0; 
			
			// err counts only the exceptions thrown by parser.next(), and reading stops when it
			// reaches 10.
			ArrayList<String> errors= new ArrayList<String>(); int err=0;
			
			// Set at each item start and cleared once an image element is handled, so thumbimage
			// and media:content are used only if no enclosure, thumbnail or thumbimage came first
			// in that item.
			boolean enclosureok=false;
			
			String seeds="", leechs="", filesize="";
			
        if (file) {
        	//file streamin'
        	in= url.openStream();
        	//
        }
        else {
        	try{
        		// The plain connection is opened first and replaced below only when a proxy is
        		// enabled and has an address; the port defaults to 0.
        		httpcon= (HttpURLConnection) url.openConnection();
        	
        		//proxy
        		if (UI.node.getBoolean("UseProxy", false)) {
        			if (!UI.node.get("ProxyIP", "").isEmpty()) {
    		        	Proxy proxy= new Proxy(Proxy.Type.HTTP, new InetSocketAddress(UI.node.get("ProxyIP", ""), UI.node.getInt("ProxyPort", 0)));
    		        	httpcon= (HttpURLConnection) url.openConnection(proxy);
        		        //
        			}
		        }
	        	//
        	
        	httpcon.addRequestProperty("User-Agent", "Mozilla/4.76");
        	
        	//streaming
        	
            in= httpcon.getInputStream();
        	//
        	}
        	//try catch
        	catch(Exception e){
        		// Any failure while connecting or opening the stream is reported only as
        		// "connection error", without the cause.
        		throw new Exception("connection error");
        	}
        }
        
        // With DTD support off, the factory does not process DOCTYPE declarations.
        factory.setProperty("javax.xml.stream.supportDTD", false);
    	XMLStreamReader parser = factory.createXMLStreamReader(in);
    
    try{
    while(true) {
        // If next() throws, event keeps this value, which matches none of the four event types
        // tested below, so the loop simply calls next() again.
        int event= 6;
        try{
        event=parser.next();
        }
        catch(XMLStreamException ex){
        	errors.add(ex.getMessage());
        	err++;
        	if (err==10){
        		// This exception has no message, so the outer catch records "Reading interrupted:
        		// null".
        		throw new Exception();
        	}
        }
        
        if(event == XMLStreamConstants.START_ELEMENT) {
        	//if the tag is an item or an entry
            if((parser.getLocalName().equals("item")) || (parser.getLocalName().equals("entry"))){
            	//set item to true (I'm inside an item/entry tag)
            	item=true;
            	//if I start a new item I have to recheck for a possible item link
            	linkok=true;
            	
            	//add csi to recheck and make it possible to re-load badly parsed images
            	enclosureok=true;
            	
            	// A new list per item, because the previous list was handed to the stored item.
            	Categories= new ArrayList<String>();
            	}
            
            else if((parser.getLocalName().equals("title")) && (!image)){ 
         	   //if I am inside an item/entry tag
            	if (item) {
            		try {
            			// getElementText reads up to the element's end tag, so the loop never sees
            			// an END_ELEMENT event for elements read this way.
            			if (!parser.getPrefix().equals("media")) newsTitle=parser.getElementText();
			
            		}
            		//a title without prefix may throw here
            		catch(Exception e){
            			newsTitle=parser.getElementText();
            		}
            		//
            		}
            	else {
            		// Only the first title outside items and outside an image block becomes the
            		// feed title.
            		if (feed_title==true) {
            			rss.setFeed_title(parser.getElementText());
             		feed_title=false;
            		}
            }}
       
            else if(parser.getLocalName().equals("image")){
         	   image=true;
            }
		else if((linkok) && (!item) && (parser.getLocalName().equals("link"))){
		   if ((parser.getPrefix().equals("atom")) || (parser.getPrefix().equals("atom10"))) {
			   //do nothing
		   }
		   else {
		   //in case of multiple links only one is picked up (I only need the href)
		   try{
            	   if(parser.getAttributeCount()==0) {
            		   String linkfonte=parser.getElementText();
            		   if(!linkfonte.startsWith("http://") && !linkfonte.startsWith("https://")) linkfonte="http://"+linkfonte;							
            		   rss.setFeed_sourceLink(linkfonte);
            		   linkok=false;
            	   }else{
            		   // With attributes, only rel="alternate" supplies the href; a link with no
            		   // rel throws here, the catch ignores it and linkok stays true.
            		   if(parser.getAttributeValue(null, "rel").equals("alternate")){
            			   rss.setFeed_sourceLink(parser.getAttributeValue(null, "href"));
                    	   linkok=false;
            		   }
            	   }}
		   //ultimate exception, related to atom links
		   catch (Exception e) {}
		   }
		}
		else if((item) && (parser.getLocalName().equals("link"))){
			try{
				// Atom entries take href from a link whose rel is "alternate" or absent and whose
				// type is "text/html" or absent. A link without href and without those attributes
				// makes the comparison throw, and the catch reads the element text as an RSS link.
				String rel=parser.getAttributeValue(null, "rel"), type=parser.getAttributeValue(null, "type");
				if((parser.getAttributeValue(null, "href")!=null) && (rel==null || rel.equals("alternate")) && (type==null || type.equals("text/html"))){
				newsLink=parser.getAttributeValue(null, "href");}
				else if((rel.equals("alternate")) && (type.equals("text/html"))){
				newsLink=parser.getAttributeValue(null, "href");}
		}catch(Exception e){
		// Text links starting with "//" get "http:" in front; other links without a scheme are
		// joined to the feed's source link.
		newsLink=parser.getElementText().trim();
		if(newsLink.startsWith("//")) newsLink="http:"+newsLink;
		else{
		if(!newsLink.startsWith("http://") && !newsLink.startsWith("https://")) newsLink=rss.getFeed_sourceLink()+newsLink;
		}}
		// Between this item and the next, the feed-level link branch can no longer fire, since
		// each item start sets linkok back to true.
		linkok=false;
		
		}
		//content tag
		else if((!encoded) && (parser.getLocalName().equals("description"))){           
			// description stays true for the rest of the read, so later content elements no longer
			// start body text in the branch below.
			description=true;
			newsText="";
			text=true;
	    }
            else if((parser.getLocalName().equals("encoded"))) {
	    				// encoded overrides any description: it resets the body, and after it
	    				// description elements are skipped.
	    				newsText="";
	    				text=true;
	    				encoded=true;
	    			}
            else if((!description) && (parser.getLocalName().equals("content"))){
	       	      	     newsText="";
	       	      	     text=true;
          }
            else if((parser.getLocalName().equals("pubDate")) || (parser.getLocalName().equals("published"))
            		|| (parser.getLocalName().equals("date")) || (parser.getLocalName().equals("lastBuildDate"))){
	    				if(!item){
	    					rss.setFeed_pubDate(dateConverter(parser.getElementText().trim()));
	    				}
	    				else{
	    					// Dates inside an item, including lastBuildDate, go to the item;
	    					// outside, they go to the feed.
	    					pubDate=dateConverter(parser.getElementText().trim());
	    				}
              
            }
	    			
	    	else if((parser.getLocalName().equals("creator")) || (parser.getLocalName().equals("author"))) {
	    				// Any end tag clears source, so for an author with a name child only the
	    				// text up to the end of the name is collected.
	    				source=true;
	    				newsAuthor="";
	    			}
	    	else if((parser.getLocalName().equals("category")) && (item)){
	    				try{
	    					// The category is taken from the term attribute when present, otherwise
	    					// from the element text.
	    					if (parser.getAttributeValue(null, "term")!=null){
	    							Categories.add(parser.getAttributeValue(null, "term"));
	    						}
	    					else Categories.add(parser.getElementText());
	    				}
	    				//bad aware atom
	    				catch(Exception e){
	    				}
	    			}
            
            else if((parser.getLocalName().equals("enclosure")) || (parser.getLocalName().equals("thumbnail")) || ((parser.getLocalName().equals("thumbimage")) && (enclosureok))){
	    				enclosureok=false;
	    				try{
	    					// The URL is read from the url attribute, wherever it stands.
	    					if(parser.getAttributeValue(null, "url")!=null){
	    						imageLink = parser.getAttributeValue(null, "url");
	    					}
	    				}
	    				catch(Exception e){
	    				}
	    			}
            
	    	//I need to check the "content" tag only if the "enclosure" tag fails
            else if((parser.getLocalName().equals("content")) && (enclosureok)){
    				enclosureok=false;
    				if (item) {
    					try{
    						if(parser.getPrefix().equals("media")) if(parser.getAttributeLocalName(0).equals("url")){
    							imageLink = parser.getAttributeValue(0);
    							}}catch(Exception e){
        					}
			}}
            else if((parser.getLocalName().equals("url")) && (checklogo)) {
        	   // The first url element anywhere in the document becomes the logo link.
        	   rss.setLogo_link(parser.getElementText());
        	   checklogo=false;
           }
            
            else if((parser.getLocalName().equals("seeds")) || (parser.getLocalName().equals("seeders"))) {
         	   seeds = parser.getElementText();
            }
            else if((parser.getLocalName().equals("leechs")) || (parser.getLocalName().equals("leechers"))) {
         	   leechs = parser.getElementText();
            }
            else if((parser.getLocalName().equals("size"))) {
          	   filesize = parser.getElementText();
             }
        }        
        
        //close tags
        
        else if(event == XMLStreamConstants.END_ELEMENT) {
        	source=false;
        	// While text is on, every end tag appends "</br>", including the body element's own
        	// end tag, since text is cleared only afterwards: a description holding just "abc"
        	// gives "abc</br>".
        	if(text) newsText=newsText+"</br>";
        	if((parser.getLocalName().equals("image"))){
        		image=false;
        	}
        	
        	else if((parser.getLocalName().equals("description")) || (parser.getLocalName().equals("content")) || (parser.getLocalName().equals("encoded")) || (parser.getLocalName().equals("text"))){
        		//description
				text=false;
			}
        	else if((parser.getLocalName().equals("item")) || (parser.getLocalName().equals("entry"))){
				NewsItemTorrent notizia= new NewsItemTorrent();
				notizia.setID(c);
				notizia.setNewsLink(newsLink);
				notizia.setNewsTitle(newsTitle);
				notizia.setNewsText(newsText);
				notizia.setPubDate(pubDate);
				notizia.setSourceDesk(newsAuthor);
				notizia.setSeeds(seeds);
				notizia.setLeeches(leechs);
				notizia.setFilesize(filesize);
				// An item without categories gets one empty string, so its list is never empty.
				if(Categories.size()==0) Categories.add("");
				notizia.setCategories(Categories);
				notizia.setImageLink(imageLink);
				//reset imageLink
				imageLink=null;
				pubDate=null;
				newsTitle="";
				seeds="";
				leechs="";
				filesize="";
				
				Raccolta.add(notizia);
				c++;
				item=false;
			}
                }
        
        else if(event == XMLStreamConstants.CHARACTERS) {
        	info= parser.getText();
        	// Characters outside an item are not added to the body or the author.
        	if(item) if(text) newsText=newsText+info;
			if(item) if(source) newsAuthor=newsAuthor+info;	
		}
        
        else if(event == XMLStreamConstants.END_DOCUMENT) {
        	// On a normal end, the parser and stream are closed here and the loop is left.
        	parser.close();
        	
			in.close();
			break;
        }
        
    	}
    }
    //any failure stops reading and keeps what was parsed so far
    catch(Exception e){
    	// Items gathered before the failure are still stored below.
    	errors.add("Reading interrupted: "+e.getMessage());
    	try{parser.close(); in.close();}catch(Exception ex){}
    }
    
    rss.setErrors(errors);
    rss.setRaccolta2(Raccolta);
    
    return rss;
    }	
	
	/**
	 * Tries each pattern in order with an English locale, and the first one that parses wins; if
	 * none parses, the deprecated Date(String) is tried, and null is returned when that also
	 * fails.
	 */
	public Date dateConverter(String info){

        Date pubbDate = null;
        
        DateFormat formatter = null;
        
        
		String[] formati = {"EEE, d MMM yy HH:mm:ss z", "EEE, d MMM yy HH:mm z", "EEE, d MMM yyyy HH:mm:ss z",
    			"EEE, d MMM yyyy HH:mm z", "d MMM yy HH:mm z", "d MMM yy HH:mm:ss z", "d MMM yyyy HH:mm:ss z",
    			"yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ssZ",
    			"yyyy-MM-dd'T'HH:mm",      "EEE MMM dd HH:mm z yyyy"};
	       
        for (int i = 0; i < formati.length; i++) {
                try{
                        // A new SimpleDateFormat per attempt; parse(String) can succeed without
                        // using the whole input, so the order of patterns decides which one
                        // matches.
                        formatter = new SimpleDateFormat(formati[i], Locale.ENGLISH);
                        pubbDate = formatter.parse(info);
                        break;
                }
                catch(ParseException ex){}           
        }
       
        //ultimate (lazy) aware :)
        if (pubbDate==null)
        try{pubbDate = new Date(info);}catch(Exception e){}
        
        return pubbDate;
	}
	
	
	
}
