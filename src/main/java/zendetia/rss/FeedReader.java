/*
 * Opens an RSS or Atom document, either over HTTP (through a proxy when the UI.node preferences
 * ask for one) or from a local URL, and walks it with a StAX pull loop. Per-item values are
 * gathered in local variables and turned into a NewsItems each time an item or entry end tag
 * arrives. Feed-level values (title, source link, logo, date) go straight into the shared Feed
 * field rss, which read returns together with the item list and the parse error messages. When
 * load is true, a LoadingBar shows progress and is hidden on every exit path. end() cancels a read
 * by setting end, disconnecting and nulling rss, so read then returns null; dateConverter turns
 * the date texts into Date objects.
 */
package zendetia.rss;

import zendetia.core.UI;
import zendetia.gui.objects.Feed;
import zendetia.gui.objects.LoadingBar;
import zendetia.gui.objects.NewsItems;

import java.awt.Toolkit;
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

//Legge il feed XML
public class FeedReader {

	/**
	 * Filled with feed-level fields while read runs and returned by it; end() sets it to null,
	 * which makes read return null.
	 */
	Feed rss=new Feed();
	/**
	 * Kept as a field so end() can disconnect the read in progress; it is assigned only on the
	 * network path.
	 */
	HttpURLConnection httpcon;
    /**
     * Set by end(). Once true, read returns null instead of throwing.
     */
    public boolean end=false;
	/**
	 * Created only when load is true, and every later use is guarded by load.
	 */
	public LoadingBar caricamento=null;

    /**
     * With file true, the URL is opened with openStream and no connection, proxy or loading bar is
     * involved. A failed connection throws "connection error" unless end was already set, in which
     * case null is returned.
     */
    public Feed read(URL url, boolean load, boolean file) throws Exception {
        ArrayList<NewsItems> Raccolta = new ArrayList<NewsItems>();
        XMLInputFactory factory = XMLInputFactory.newInstance();
        InputStream in = null;
        
        // item is true from an item or entry start tag to its end tag, and it decides whether
        // title, link and date go to the current news or to the feed.
        boolean item = false;
        // While text is true, character data is appended to newsText.
        boolean text = false;
        // While source is true, character data is appended to the author.
        boolean source = false;
        // checklogo and feed_title are one-shot flags: only the first url element and the first
        // title outside items are stored.
        boolean checklogo = true;
        boolean feed_title = true;
        boolean linkok = true;
        // Once a description has been seen in the item, a later non-media content tag does not
        // restart the text.
        boolean description = false;
        // Once content:encoded has been seen in the item, a later description does not replace its
        // text.
        boolean encoded = false;
        boolean image = false;

        String info = "";
        String newsLink = "http://";
        String newsTitle = "";
        StringBuilder newsText = new StringBuilder();
        String newsAuthor = "";
        Date pubDate = null;
        String imageLink = null;
        ArrayList<String> Categories = new ArrayList<String>();
        // Item counter, giving IDs 0, 1, 2 and so on in document order.
        int c = 0;
        ArrayList<String> errors = new ArrayList<String>();
        // Counts failures of parser.next(); the tenth one throws, and the outer catch ends the
        // read with the items gathered so far.
        int err = 0;
        boolean enclosureok = false; //se un enclosure può essere letto (solo se tag item)

        //Caricamento da rete (altrimenti da file locale)
        if (!file) {
            if (load) {
				caricamento=new LoadingBar(this,"Loading", 250,80);
				caricamento.visible();
				caricamento.setText("Open connection...");
			}

            //Open connection
            try {
                httpcon = (HttpURLConnection) url.openConnection();
                
                // A proxy is used only when UseProxy is true and ProxyIP is not empty; the port
                // defaults to 0, and the proxied connection replaces the one opened just above.
                if(UI.node.getBoolean("UseProxy", false) && !UI.node.get("ProxyIP", "").isEmpty()) {
                	Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(UI.node.get("ProxyIP", ""), UI.node.getInt("ProxyPort", 0)));
                	httpcon = (HttpURLConnection) url.openConnection(proxy);
                }

                httpcon.addRequestProperty("User-Agent", "Mozilla/4.76");
                in = httpcon.getInputStream();
            } catch (Exception e) {
                // A failure after end() has been called counts as a cancellation, so null is
                // returned instead of an error.
                if (!end) {
                	if(load) caricamento.invisible();
                	throw new Exception("connection error");
                }
                else return null;
            }
        } else in=url.openStream();

        // DTD support is off and entity references are not replaced; the loop has no branch for
        // entity-reference events, so they add nothing to the news fields.
        factory.setProperty("javax.xml.stream.supportDTD", Boolean.FALSE);
        factory.setProperty("javax.xml.stream.isReplacingEntityReferences", Boolean.FALSE);
        XMLStreamReader parser = factory.createXMLStreamReader(in);

        int event;
        if (load) caricamento.setText("Reading news...");
		// parsing del file XML attraverso il tipico while con case per class con le opzioni
        while (true) {
            // No branch below handles SPACE, so an event whose next() failed falls through every
            // branch.
            event = XMLStreamConstants.SPACE;
            try {
	            try {
	            	event = parser.next();
				} catch (XMLStreamException e) {
					errors.add(e.getMessage());
					event = XMLStreamConstants.SPACE;
					if(++err == 10) throw new Exception();
				}

	            if (event == XMLStreamConstants.START_ELEMENT) {
	            	//inizializzo tutto per la nuova notizia
	                if (!(parser.getLocalName().equals("item")||parser.getLocalName().equals("entry"))) {
	                    // Titles inside an image element are skipped. Inside an item a
	                    // media-prefixed title is skipped, and if getPrefix throws (for example on
	                    // a null prefix), the catch reads the text anyway.
	                    if (parser.getLocalName().equals("title") && !image) { //titolo (feed or news) 
	                        if (item) {
	                            try {
	                                //...escludo quello dei thumbnail
	                                if(!parser.getPrefix().equals("media")) newsTitle = parser.getElementText();
	                            } catch (Exception e) {newsTitle = parser.getElementText();}
	                        } else {
	                            // if è stata già letta non la leggo per fare ottimizzazione
	                            if (feed_title) {
	                            	rss.setFeed_title(parser.getElementText());
	                                feed_title = false;
	                            }
	                        }
	                    } else if(parser.getLocalName().equals("image")){ //escludo quello da dentro agli immagini feed
	                    	image=true;
	                    } else if (linkok && !item && parser.getLocalName().equals("link")) { //cerco il link del feed
	                    	// Links with an atom or atom10 prefix are skipped, so only the plain
	                    	// link or Atom link tag sets the feed source.
	                    	if(!("atom".equals(parser.getPrefix())||"atom10".equals(parser.getPrefix()))) { //ma no prefisso atom link
	                            try {
	                                if (parser.getAttributeCount() == 0) { //senza attributi leggo il testo del tag
	                                    String linkfonte = parser.getElementText();
	                                    if (!linkfonte.startsWith("http://") && !linkfonte.startsWith("https://")) linkfonte="http://"+linkfonte;
	                                    rss.setFeed_sourceLink(linkfonte);
	                                    linkok = false;
	                                } else if (parser.getAttributeValue(null, "rel").equals("alternate")) //stesso nel caso atom
                                        {
                                            rss.setFeed_sourceLink(parser.getAttributeValue(null, "href"));
                                            linkok = false;
                                        }
	                            } catch (Exception e) {}
	                        }
	                    } else if (item && parser.getLocalName().equals("link")) {
	                        try {
	                            if (parser.getAttributeValue(null, "rel").equals("alternate") && parser.getAttributeValue(null, "type").equals("text/html")) newsLink = parser.getAttributeValue(null, "href");
	                        } catch (Exception e) {
	                            newsLink = parser.getElementText().trim();
	                            if(newsLink.startsWith("//")) newsLink="http:"+newsLink;
	                            else if(!newsLink.startsWith("http://") && !newsLink.startsWith("https://")) newsLink=rss.getFeed_sourceLink()+newsLink;
	                        }
	                        linkok = false;
	                    } else if (!encoded && parser.getLocalName().equals("description")) {
	                        // A description starts a fresh text buffer, discarding any content
	                        // text read before it in the item.
	                        description = true;
	                        newsText = new StringBuilder();
	                        text = true;
	                    } else if (parser.getLocalName().equals("encoded")) {
	                        // content:encoded always restarts the buffer and takes priority over
	                        // any description.
	                        newsText = new StringBuilder();
	                        text = true;
	                        encoded = true;
	                    } else if (!description && parser.getLocalName().equals("content") && !"media".equals(parser.getPrefix())){
                            newsText = new StringBuilder();
                            text = true;
                        } else if (parser.getLocalName().equals("pubDate")||parser.getLocalName().equals("published")||parser.getLocalName().equals("date")||parser.getLocalName().equals("lastBuildDate")) { //pubDate della news
	                        if (!item) rss.setFeed_pubDate(dateConverter( (parser.getElementText()).trim() ));
	                        else pubDate = dateConverter( (parser.getElementText()).trim() );
	                    } else if (parser.getLocalName().equals("creator")||parser.getLocalName().equals("author")) { //autore
	                        // Capture runs until the next end tag of any kind. For an Atom author
	                        // with a nested name, the whitespace before the name start tag is
	                        // included and the capture stops at the name end tag.
	                        source = true;
	                        newsAuthor = "";
	                    } else if (parser.getLocalName().equals("category") && item) { //categoria
	                        // Atom gives the category as a term attribute, RSS as text.
	                        String term = parser.getAttributeValue(null, "term");
	                        Categories.add(term != null ? term : parser.getElementText());
	                    } else if (parser.getLocalName().equals("enclosure")
	                    		|| parser.getLocalName().equals("thumbnail")
	                    		|| (parser.getLocalName().equals("thumbimage") && enclosureok)) { //immagine allegata (enclosure o thumbnail)
	                        // Enclosure and thumbnail are always read and overwrite imageLink,
	                        // while thumbimage and media content are taken only if no image tag
	                        // came earlier in the item; all of them clear the flag.
	                        enclosureok=false;
	                        try {
	                            int co = parser.getAttributeCount();
	                            for (int i = 0; i < co; i++) {
                                    // The first attribute with local name url supplies the image
                                    // link.
                                    if (parser.getAttributeLocalName(i).equals("url")) {
                                        imageLink = parser.getAttributeValue(i);
                                        break;
                                    }
                                }
	                        } catch (Exception e) {}
	                    } else if (parser.getLocalName().equals("content") && enclosureok) {
	                    	enclosureok=false;
	                    	// media:content counts only inside an item.
	                    	if(item) {
	                    		try {
		                    		//...immagine allegata riconosciuta ma con PREFIX (media content)
		                    		if(parser.getPrefix().equals("media")) {
		                    			int co = parser.getAttributeCount();
			                            for (int i = 0; i < co; i++) {
	                                        if (parser.getAttributeLocalName(i).equals("url")) {
	                                            imageLink = parser.getAttributeValue(i);
	                                            break;
	                                        }
	                                    }
		                    		}
	                    		} catch(Exception e) {}
	                    	}
	                    } else if (parser.getLocalName().equals("url") && checklogo) {
	                        rss.setLogo_link(parser.getElementText());
	                        checklogo = false;
	                    }
	                } else {
	                    // An item or entry start resets all per-item state; imageLink is instead
	                    // reset after each item is stored.
	                    item = true;
	                    linkok = true;
	                    enclosureok=true;
	                    Categories = new ArrayList<String>();
	                    newsLink = "http://"; newsTitle = ""; newsText = new StringBuilder(); newsAuthor = ""; pubDate = null;
	                    encoded = false; description = false;
	                }
	            } else if (event == XMLStreamConstants.END_ELEMENT) {
	                // Any end tag stops author capture.
	                source = false;
	                // The appended marker comes before text is cleared, so the closing tag of the
	                // text element adds one too: a description holding "Hi" yields "Hi</br>".
	                if(text) newsText.append("</br>");
	                // Leaving the feed image re-enables title handling.
	                if(parser.getLocalName().equals("image")) image=false;
	                else if (parser.getLocalName().equals("description")||
	                        parser.getLocalName().equals("content")||
	                        parser.getLocalName().equals("encoded")||
	                        parser.getLocalName().equals("text")) {
	                    text = false;
	                } else if (parser.getLocalName().equals("item")||parser.getLocalName().equals("entry")) {
	                    NewsItems notizia = new NewsItems();
	                    notizia.setID(c);
	                    notizia.setNewsLink(newsLink);
	                    notizia.setNewsTitle(newsTitle);
	                    notizia.setNewsText(newsText.toString());
	                    notizia.setPubDate(pubDate);
	                    notizia.setSourceDesk(newsAuthor);
	                    // An item without categories gets a single empty string, so the list is
	                    // never empty.
	                    if (Categories.size() == 0) Categories.add("");
	                    notizia.setCategories(Categories);
	                    notizia.setImageLink(imageLink);
	                    imageLink = null;
	                    Raccolta.add(notizia);
	                    c++;
	                    item = false;
	                }
	            } else if (event == XMLStreamConstants.CHARACTERS) {
	                // Character data can arrive in several chunks, so both targets append rather
	                // than assign.
	                info = parser.getText();
	                if (item && text) newsText.append(info);
	                if (item && source) newsAuthor=newsAuthor+info;
	            } else if (event == XMLStreamConstants.END_DOCUMENT) {
	            	// Normal end: the bar is hidden and the parser and stream are closed before
	            	// leaving the loop.
	            	if(load) caricamento.invisible();
	                parser.close();
	                in.close();
	                break;
	            }
	        } catch (Exception e) {
	            // On any failure the message is recorded, everything is closed quietly, the bar is
	            // hidden and a beep sounds; the partial result is still returned below.
	            errors.add("Reading interrupted: "+e.getMessage());
	            try { parser.close(); } catch (Exception ex) {}
	            try { in.close(); } catch (Exception ex) {}
	            if (!file && httpcon != null) httpcon.disconnect();
	            if(load) caricamento.invisible();
	            Toolkit.getDefaultToolkit().beep();
	            break;
	        }
        }
        // If end() ran during parsing, the read counts as cancelled and null is returned.
        if (end || rss == null) return null;
        // Parse errors and collected items are stored on the same Feed object that is returned.
        rss.setErrors(errors);
        rss.setRaccolta(Raccolta);
        return rss;
    }

	//Conversione della data di pubblicazione provando i vari formati
    public Date dateConverter(String info) {
        Date pubbDate=null;
        DateFormat formatter = null;
        // Patterns are tried in order and the first successful parse wins. parse ignores trailing
        // text, so ISO dates with a zone must come before "yyyy-MM-dd'T'HH:mm", which reads them
        // in the default time zone. Locale.ENGLISH is needed for day and month names.
        String[] formati=new String[]{"EEE, d MMM yy HH:mm:ss z","EEE, d MMM yy HH:mm z","EEE, d MMM yyyy HH:mm:ss z","EEE, d MMM yyyy HH:mm z","d MMM yy HH:mm z","d MMM yy HH:mm:ss z","d MMM yyyy HH:mm:ss z", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd\'T\'HH:mm", "EEE MMM dd HH:mm z yyyy"};
        
        //prova i formati in ordine fino al primo che funziona
        for(int i=0; i<formati.length; i++){
            try {
                // A new formatter is made for each pattern; a failed parse only moves on to the
                // next one. A four-digit year already matches the first pattern, because yy reads
                // three or more digits as a literal year.
                formatter = new SimpleDateFormat(formati[i], Locale.ENGLISH);
                pubbDate = formatter.parse(info);
                break;
            } catch (ParseException e) {}
        }
        
        if(pubbDate==null) {
            // Last fallback is the Date(String) constructor; its exceptions are swallowed, so text
            // that no attempt can read gives null.
            try{pubbDate = new Date(info);}catch(Exception e){}
        }

        return pubbDate;
    }

	//chiusura della connessione
    public void end(){
    	// Marks the read as cancelled, so read returns null.
    	end=true;
    	// Disconnecting makes a blocked read on the connection fail, and with end set, that
    	// failure leads read to return null.
    	httpcon.disconnect();
    	// Nulling rss makes the final check in read return null even if parsing had finished.
    	rss=null;
    }

}
