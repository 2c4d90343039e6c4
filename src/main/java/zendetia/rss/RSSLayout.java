/*
 * Builds the HTML shown for an RSS feed, either the whole feed or a single item. Its colours come
 * from the background colour setting and the look and feel, and the colour strings are computed
 * once when the object is created. doLayout appends to the instance's builder and returns that
 * same builder. Titles, links and other text go through escapeHtml before being placed in markup,
 * while item bodies are appended as HTML. Any exception ends the layout early, and the builder is
 * returned with whatever was appended so far.
 */
package zendetia.rss;

import com.nilo.plaf.nimrod.NimRODLookAndFeel;

import zendetia.core.UI;
import zendetia.gui.objects.Feed;
import zendetia.gui.objects.NewsItems;
import zendetia.utils.ImageUtils;
import zendetia.utils.MSG;

import java.awt.Color;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class RSSLayout {

	final StringBuilder testo = new StringBuilder();
	
	/**
	 * Stored background colour, falling back to the look-and-feel white when no setting exists.
	 */
	Color selectedColor = new Color(UI.node.getInt("background_color", NimRODLookAndFeel.getWhite().getRGB()));
	/**
	 * Masking drops alpha, and OR-ing in 0x01000000 forces seven hex digits, so substring(1)
	 * leaves a zero-padded six-digit colour; RGB 0x0000FF gives 10000ff, then #0000ff.
	 */
	final String bgcolor = "#"+Integer.toHexString(selectedColor.getRGB() & 0x00ffffff | 0x01000000).substring(1);
	final String bgcolor2 = "#"+Integer.toHexString(NimRODLookAndFeel.getPrimaryControlDarkShadow().getRGB() & 0x00ffffff | 0x01000000).substring(1);
	
	public StringBuilder doLayout(Feed rss, int id) {
		
		try {
		
			// Footer text and the divider colour are pushed away from the background: a brightness
			// at or below 130 is brightened twice, anything above is darkened twice.
			int bri = ImageUtils.getBrightness(selectedColor);
			
			String bgcolorDark = "";
			
			if(bri <= 130) {
				bgcolorDark = "#"+Integer.toHexString(selectedColor.brighter().brighter().getRGB() & 0x00ffffff | 0x01000000).substring(1);
			}else{
				bgcolorDark = "#"+Integer.toHexString(selectedColor.darker().darker().getRGB() & 0x00ffffff | 0x01000000).substring(1);
			}
			
			ArrayList<NewsItems> Raccolta = new ArrayList<NewsItems>(); 
			
			Raccolta = rss.getRaccolta();
		
			// -2 lays out the whole feed, any other id a single item
			if (id == -2) {
				
				// Fallback image shown by each item image's onError handler when the image fails
				// to load.
				URL allegatourl = new URL("file://" + UI.programFolder + "allegato.png");
				
				String dataf = "";
				
				// A feed date that cannot be formatted leaves the header date empty instead of
				// stopping the layout.
				try {
				    SimpleDateFormat f = new SimpleDateFormat("dd MMM yyyy  HH:mm", UI.defaultLocale);
				    dataf = f.format(rss.getFeed_pubDate());
				} catch (Exception e) { }

				URL logourl = new URL("file://" + UI.programFolder + "Home.png");
				
				// Header with the feed logo linked to the source, then the title and the item
				// count; a logo that fails to load is replaced by Home.png from the program
				// folder.
				String immcode = "<p align=\"center\"><a href=\"" + escapeHtml(rss.getFeed_sourceLink()) + "\" ><img src=\"" + "  " + escapeHtml(rss.getLogo_link()) + "\" alt=\"Home\" border=\"0\" onError=\"src='" + logourl +"';\"></a>" +
								 "<b><font face=\"Arial\" size=\"5\" color=\""+ bgcolor2 + "\"><br> " + escapeHtml(rss.getFeed_title()) + "</font></b>" + 
								 "<br><font face=\"Arial\" size=\"2\" color=\""+ bgcolor + "\">" + Raccolta.size() + " news found " + " - " + dataf +"</font>" + "</p>"; 
				
				// The base element makes relative links and images in item bodies resolve against
				// the feed's source link.
				testo.append("<html><head>" + "<base href=\"" + escapeHtml(rss.getFeed_sourceLink()) + "\" target=\"_self\" />" +

							 "<style type=\"text/css\">" +
							 "  #s{float:left;}" +
							 " #d{clear:both;}" +
							 " #date{float:right;}" +
							 " #footer{font-family:arial; font-weight:bold; font-size:12px; color:"+ bgcolorDark +"; margin-bottom:5px;}" +
							 " #news{text-decoration:none; font-size:20px; color:"+ bgcolor2 +"; font-weight:bold; }" +
							 " #div_news{border-top:3px solid; border-color:"+ bgcolorDark +"; padding:5px; padding-top:10px;} " +
							 " #testo{font-family:"+ UI.node.get("font_style","SansSerif") +"; font-size:"+UI.node.getInt("font_size", 16)+"px;}"+
							 "</style>" +
				
							 "</head><body link=\"" + bgcolor2 +  "\" alink= \"" + bgcolor2 + "\" vlink= \"" + bgcolor2 + "\" bgcolor=\""+bgcolor+"\" text=\"#"+Integer.toHexString(NimRODLookAndFeel.getBlack().getRGB() & 0x00ffffff | 0x1000000).substring(1) +"\">" + immcode);

			    // With show_images false, its default, each image is inlined with a fallback; when
			    // true only a text attachment link is written.
			    boolean hide_images = UI.node.getBoolean("show_images", false);
				
				for ( NewsItems i : Raccolta) {
					
					String data = "";
					
					try {
					    SimpleDateFormat f = new SimpleDateFormat("dd MMM yyyy  HH:mm", UI.defaultLocale);
					    data = f.format(i.getPubDate());
					} catch (Exception ee) { data = ""; }
					
					// Numbers shown are the item ID plus one, so ID 0 appears as 1.
					testo.append("<div id=\"div_news\"><span><a id=\"news\"  href=\"" + escapeHtml(i.getNewsLink()) +  "\">" + (i.getID() + 1) + " - " + escapeHtml(i.getNewsTitle()) + "</a></span></br></br>" + 
							   	 "<font id=\"testo\">" + i.getNewsText() + "</b></i></font></br>"); 
						    
					 
					 String link = i.getImageLink();
					 
					 if (!hide_images) {
							
						 if (link != null) testo.append("<a href=\"" + escapeHtml(link) +"\">" + "<img  src=\"" + escapeHtml(link) + "\" " + "border=\"0\" onError=\"this.src='" + allegatourl + "';\"></a></br>");
					 }else {
						
						 if (link != null) testo.append("<a id=\"footer\" href=\"" + escapeHtml(link) +"\">"+MSG.getString("RSS.ATTACHMENT")+"</a>");
					}
					 
					// A categories value whose string form is exactly [] is shown as blank.
					String categoria = i.getCategories().toString();
					if (categoria.equals("[]")) categoria = "";
					 
					testo.append("<div style=\"clear:both\";></br></div><div id=\"footer\">" + 
					   			 "<div id=\"s\">" + MSG.getString("SplittedView.author") +": " + escapeHtml(i.getSourceDesk()) + "</div>" + 
					   			 "<font id=\"date\">" + data + "</font>" + 
					   "<div id=\"d\" ><font id=\"sub\">"+MSG.getString("SplittedView.category")+": " + escapeHtml(categoria) + "</font></div>" + 
								"</div>" +
					   			 "<div style=\"clear:both\";></div></div></body></html>");

					
				}
				
			}else{
					
				// Here id indexes the item list directly. An id out of range throws, is caught
				// below, and leaves only the opening head and body tags in the result.
				testo.append("<html><head>" + "<base href=\"" + escapeHtml(rss.getFeed_sourceLink()) + "\" target=\"_self\" />" + "</head>");
							
			    testo.append("<body link=\"" + bgcolor2 +  "\" alink= \"" + bgcolor2 + "\" vlink= \"" + bgcolor2 + "\" bgcolor=\""+bgcolor+"\" text=\"#"+Integer.toHexString(NimRODLookAndFeel.getBlack().getRGB() & 0x00ffffff | 0x1000000).substring(1) +"\">"); 
							
				URL allegatourl = new URL("file://" + UI.programFolder + "allegato.png");
				
				testo.append("<a style=\" text-decoration: none\" href=\"" + escapeHtml(Raccolta.get(id).getNewsLink()) + "\">" + "<font size=\"4\" color=\""+ bgcolor2 + "\">" + (Raccolta.get(id).getID()+1) + " - " + escapeHtml(Raccolta.get(id).getNewsTitle()) + "</font></a></br></br>" +
					    "<div style=\"font-family:" + UI.node.get("font_style","SansSerif") +"; font-size:"+UI.node.getInt("font_size", 16)+"px;\">" + Raccolta.get(id).getNewsText() + "</div></br>"); 
							
				String immagine = Raccolta.get(id).getImageLink();
				
				if (!UI.node.getBoolean("show_images", false)) {
					
					if (immagine != null) testo.append("<a href=\"" + escapeHtml(immagine) +"\">" + "<img  src=\"" + escapeHtml(immagine) + "\" " + "border=\"0\" onError=\"this.src='" + allegatourl + "';\"></a></br></br>");
					
				}else{
					
					if (immagine != null) testo.append("<a href=\"" + escapeHtml(immagine) +"\">"+"<font face=\"arial\" size=\"1\" color=\""+ bgcolor2 + "\">"+MSG.getString("RSS.ATTACHMENT")+"</font></a></br></br>");
				}
				
				testo.append("</body>");
			}
			
		} catch (Exception e) { }
		
		return testo;
		
	}
	
	/**
	 * Converts any value to text with & < > " and ' replaced by entities, so it cannot end a tag
	 * or a quoted attribute; String.valueOf turns null into the text null. For example a<b & "c"
	 * becomes a&lt;b &amp; &quot;c&quot;.
	 */
	private static String escapeHtml(Object value) {
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length());
		for (int k = 0; k < s.length(); k++) {
			char c = s.charAt(k);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
