package zendetia.series.torrents;

import zendetia.core.UI;
import zendetia.gui.objects.Feed;
import zendetia.gui.objects.NewsItems;
import zendetia.rss.FeedReader;
import zendetia.series.objects.SeedLeech;
import zendetia.series.utils.CodeFinder;
import zendetia.utils.Sorter;

import java.io.BufferedInputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Pattern;

import org.apache.xpath.CachedXPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.tidy.Tidy;

public class TorrentManager
{
	

	/**
	 * Chooses a feed URL per provider, with torr1 (EZTV), torr2 (karmorra) and torr3 (Isohunt and
	 * Fenopy) overriding the built URL when not empty. Any other provider reads the URL given in
	 * torrent.
	 */
	public  Feed getTorrents (String serial_name, String provider, String torrent, boolean filters, String torr1, String torr2,String torr3) throws Exception
	{
		
	
		Feed rss = new Feed();
		// Every provider branch below reassigns this, so this value is never read.
		URL url_torrent = new URL("http:\\");
		FeedReader fr = new FeedReader();
	
				
		//CASE EZTV.IT 
		if (provider.equals("EZTV"))
		{
			if(UI.node.getBoolean("CustomEZRSS", true))
			{
				url_torrent = this.getEZTVURL(serial_name);
			}else
			{
				if(torr1.length() == 0)
					url_torrent = this.getEZTVURL(serial_name);
				else
					url_torrent = new URL(torr1);
			}
			
		}else
			if (provider.equals("karmorra"))
			{
				if(torr2.length() == 0)
					url_torrent = this.getKarmorraURL(serial_name);
				else
					url_torrent = new URL(torr2);	
			}
			else
				if(provider.equals("Isohunt"))
				{
					if(torr3.length() == 0)
						url_torrent = this.getIsoHuntURL(serial_name, "3");
					else
						url_torrent = new URL(torr3);	
				}else
					if(provider.equals("Fenopy"))
					{
						if(torr3.length() == 0)
							url_torrent = this.getFenopyURL(serial_name, "3");
						else
							url_torrent = new URL(torr3);	
					}else
				url_torrent = new URL(torrent);
			
	
		// SMART FILTER: KEEP ONLY THE BEST SEEDED ITEM FOR EACH EPISODE CODE
		if ((((filters == true)&&(provider.equals("Isohunt")))||((filters == true)&&(provider.equals("Fenopy")))) && UI.node.getBoolean("SmartTorrentFilter", true))
		{
			
			// Reached only with filters set, provider Isohunt or Fenopy, and SmartTorrentFilter on
			// (default true). This path returns early.
			rss = fr.read(url_torrent, false, false); // ISOHUNT/FENOPY FEED
			
			
			
			ArrayList<NewsItems> racc = new ArrayList<NewsItems>();
			ArrayList <NewsItems> racc2 = new ArrayList<NewsItems>();
			ArrayList<SeedLeech> elenco = new ArrayList<SeedLeech>();
			ArrayList<String> elencoTitoli = new ArrayList<String>();
	
			racc = rss.getRaccolta();
					
			//From each item we read the seeds, leechs and code of episode
			//For each item the seeds and leechs are stored in the 'elenco' arrayList
			for(NewsItems i : racc)
			{
					String title = i.getNewsTitle().toLowerCase();
					String desc = i.getNewsText();
		
					String seeds = "";
					String leechs = "";
					//ISOHUNT 
					if(!provider.equals("Fenopy"))
					{
						// The Isohunt description must hold "Seeds:", then "&nbsp;", then
						// "Leechers:" and another "&nbsp;". Otherwise substring or parseInt throws
						// out of getTorrents.
						seeds = desc.substring(desc.indexOf("Seeds:") + 6, desc.indexOf("&nbsp;")).trim();
						
						// Skips the first "&nbsp;" plus 10 more characters, so the next indexOf
						// finds the "&nbsp;" after the leecher count.
						String desc2 = desc.substring(desc.indexOf("&nbsp;") + 16);		
						leechs = desc2.substring(desc2.indexOf("Leechers:") + 9, desc2.indexOf("&nbsp;")).trim();
					}//FENOPY
					else
					{
						// Fenopy text is read as "Ratio: <seeds> seeds, <leechers> leechers", cut
						// at the first "," and "leechers".
						seeds = desc.substring(desc.indexOf("Ratio:") + 6, desc.indexOf("seeds")).trim();
					
						leechs = desc.substring(desc.indexOf(",") + 1, desc.indexOf("leechers")).trim();
					}
					
					int ss = Integer.parseInt(seeds);
					int ll = Integer.parseInt(leechs);
					
						
										
					String code = CodeFinder.getCode(title);
										
					// web-dl wins over 720p, so 720p, web-dl and plain releases of one episode
					// form separate groups.
					if(code.length() != 0 && title.contains("720p") && !title.contains("web-dl"))
						code = code + " - 720p";
					if(code.length() != 0 && title.contains("web-dl"))
						code = code + " - web-dl";
					
					
					SeedLeech sl = new SeedLeech();
					sl.setSeeds(ss);
					sl.setLeechs(ll);
					sl.setCode(code);
					// The position in racc, used later to fetch the winning item back.
					sl.setId(racc.indexOf(i));
					// Items with no episode code are dropped and never reach the filtered list.
					if(code.length() != 0)
					{
						elenco.add(sl);
				
					//ADD THE CODE TO THE TITLE LIST
						elencoTitoli.add(code);
					}						
					
			}
			
			//DELETE DUPLICATE
			elencoTitoli = Sorter.removeDuplicate(elencoTitoli); //NO DUPLICATE
			
			//FOR EACH TITLE LOOK FOR THE MAX SEED 
			for(String tit : elencoTitoli)
			{
				int maxSeeds = 0;
				int index = 0;
				for(SeedLeech sl : elenco)
				{
						//SE IL TITOLO è UGUALE
						if(tit.equals(sl.getCode()))
						{
							//LOOK FOR THE MAX SEED
							if(sl.getSeeds() >=maxSeeds)
							{
								maxSeeds = sl.getSeeds();
								index = sl.getId();
							}
						}
				}
				
				//ADD TO THE ARRAYLIST
				if(provider.equals("Fenopy"))
				{
					// Fenopy winners are kept only if their first category is "TV Shows". An item
					// with no categories makes get(0) throw.
					if(racc.get(index).getCategories().get(0).equals("TV Shows"))
						racc2.add(racc.get(index));
				}else
				racc2.add(racc.get(index));
			}

			// Sort then reverse gives the reverse of NewsItems' natural order.
			Collections.sort(racc2);
			Collections.reverse(racc2);
			rss.setRaccolta(racc2);
			
			return rss;			
		}	
		
		
		
		if    (provider.equals("EZTV"))
		{
		//POWER RSS!!!
		try {
			// Exceptions here are printed and passed on, so that the caller can try another provider.
			if(UI.node.getBoolean("CustomEZRSS", true))
			{
				
				if(torr1.length() == 0)
					rss.setRaccolta(zendetia.series.torrents.EZTVParser.getEZRss(serial_name));
				else
					rss = fr.read(new URL(torr1), false, false); // CUSTOM EZTV FEED
				rss.setFeed_title("EZTV");
			}else
			{
				rss = fr.read(url_torrent, false, false); // DEFAULT EZTV-FEED READER
			}
			
		} catch (Exception ex) {
			ex.printStackTrace();
			throw ex;
		}
		
		}else
			if    (provider.equals("Fenopy"))
			{
				rss = fr.read(url_torrent, false, false); 
				Collections.sort(rss.getRaccolta());
				Collections.reverse(rss.getRaccolta());
			}
			else
				rss = fr.read(url_torrent, false, false); // DEFAULT FEED READER
		
		
		return rss;	
	}
	
	
	
	
	
	
	
	
	public URL getKarmorraURL(String serial_name) throws Exception
	{
		URL url_torrent = null;
		CachedXPathAPI cxp = new CachedXPathAPI();
		URL url = new URL("http://showrss.karmorra.info/?cs=feeds");	
		BufferedInputStream page = new BufferedInputStream(url.openStream());
		Document response;
		try
		{
		Tidy tidy = new Tidy();
		tidy.setQuiet(true);
		tidy.setShowWarnings(false);
		tidy.setShowErrors(0);
		response = tidy.parseDOM(page,null);
		}
		finally
		{
			page.close();
		}
				
			
				
		NodeList nodes = cxp.selectNodeList(response,"//option/text()");
	
				
		// Lowercase, no spaces, trailing year removed: "My Show (2005)" becomes "myshow". Site
		// entries get the same treatment before comparing.
		String normalizedSerialName = serial_name.toLowerCase().replace(" ","");
			
		//strip a trailing (yyyy)
		if(Pattern.matches(".*\\(\\d\\d\\d\\d\\)", normalizedSerialName))
			normalizedSerialName = normalizedSerialName.substring(0,normalizedSerialName.indexOf("(")).trim();
			
			
		for(int i=0;i<nodes.getLength();i++)
		{	
			String s = nodes.item(i).getNodeValue();
			String sn = s.toLowerCase().replace(" ","");
				
			//strip a trailing (yyyy)
			if(Pattern.matches(".*\\(\\d\\d\\d\\d\\)", sn))
				sn = sn.substring(0,sn.indexOf("(")).trim();
									
			if (sn.equals(normalizedSerialName))
			{
				//value attribute of the <option> holding this text
				Node n = nodes.item(i).getParentNode().getAttributes().getNamedItem("value");
				// The option's value attribute names the feed file.
				url_torrent = new URL("http://showrss.karmorra.info/feeds/" + SmartTorrentFinder.escapeSpecialCharacters(n.getNodeValue()) + ".rss");
				break;
			}
		}				
				
				
		// Null when no option matches.
		return url_torrent;
	}
	
	public URL getEZTVURL(String serial_name) throws Exception
	{
		URL url_torrent = null;
		
		String url_string;
		// "Bob's Show?" becomes "Bobs+Show".
		String searched = URLEncoder.encode(serial_name.replaceAll("'", "").replaceAll("\\?", ""), "UTF-8");
		url_string = "http://www.ezrss.it/search/index.php?simple&show_name=" + searched + "&mode=rss";
		//if there is no space use exact name
		if (!serial_name.contains(" "))
			url_string += "&show_name_exact=true";
								
		url_torrent = new URL(url_string);
		
		return url_torrent;
	}

	/**
	 * 
	 * @param serial_name
	 * @param type value of the iht parameter; -1 = no filter
	 * @return The correct Isohunt.com RSS
	 * @throws Exception
	 */
	public static URL getIsoHuntURL(String serial_name, String type) throws Exception
	{
		URL url_torrent = null;
		if(!type.equals("-1"))
		{
			// "%" is removed before "&" becomes "%26", so the added escape survives. "A & B"
			// becomes "A+%26+B".
			url_torrent = new URL("http://isohunt.com/js/rss/" + serial_name.replaceAll(" ", "+").replaceAll("\u2013","").replaceAll("%","").replaceAll("&","%26").replaceAll("\\$", "")
					.replaceAll("\\#", "").replaceAll("\\*","").replaceAll("\\?","")
					.replaceAll("è","e")
					.replaceAll("à","a")
					.replaceAll("ì","i")
					.replaceAll("ò","o")
					.replaceAll("ù","u")
					+ "?iht=" + type + "&noSL");
		}
		else
		{
			url_torrent = new URL("http://isohunt.com/js/rss/" + serial_name.replaceAll(" ", "+").replaceAll("\u2013","").replaceAll("%","").replaceAll("&","%26").replaceAll("\\$", "")
					.replaceAll("\\#", "").replaceAll("\\*","").replaceAll("\\?","")
					.replaceAll("è","e")
					.replaceAll("à","a")
					.replaceAll("ì","i")
					.replaceAll("ò","o")
					.replaceAll("ù","u")
					+ "?noSL");
		}
		
		
		
		
		return url_torrent;
		
	}
	
	public static URL getFenopyURL(String serial_name, String type) throws Exception
	{
		URL url_torrent = null;
		url_torrent = new URL("http://fenopy.se/rss.xml?q=" +  SmartTorrentFinder.escapeSpecialCharacters(serial_name));
		return url_torrent;
	}
	

	/**
	 * 
	 * @param link1 first link, used when it is a .torrent or magnet link
	 * @param link2 fallback link
	 * @param subfolder
	 * @param option
	 * @param serial_name
	 * @return false if neither link is a .torrent or magnet link
	 * @throws Exception 
	 */
	 public static boolean downloadTorrent (final String link1, final String link2, final String subfolder, final int option, final String serial_name) throws Exception
		{
			boolean success = true;
			// An empty TorrentManager setting means the built-in downloader. Otherwise the setting
			// is run as an external command.
			if(UI.node.get("TorrentManager", "").equals(""))
			{
			
				//IF NOT USE LINK2
				if((!(link1.endsWith(".torrent"))&&(!link1.startsWith("magnet:"))&&(link2!=null)))
				{
					//USE LINK2
					if((link2.endsWith(".torrent"))||(link2.startsWith("magnet:")))
					{
						Runnable r = new Runnable()
						{
							@Override
							public void run()
							{
								try
							{
							AzureusDownloader sd = AzureusDownloader.getInstance();
							sd.downloadTorrent(link2, subfolder, option, serial_name);
							}catch(Exception e)
							{
								e.printStackTrace();
							}

							}
						};
						   // The download runs on its own thread. success only means it was
						   // started, and failures are just printed.
						   Thread t = new Thread(r);
						   t.start();
					}
					else
					{
						success = false;
						//NO FREE LINK AVAILABLE
					}
				}//USE TORRENT 1
				else
				{
					// Also reached when link1 is not a .torrent or magnet link but link2 is null,
					// so link1 is passed on as is.
					Runnable r = new Runnable()
					{
						@Override
						public void run()
						{
							try
						{
							AzureusDownloader sd = AzureusDownloader.getInstance();
						sd.downloadTorrent(link1, subfolder, option, serial_name);
						}catch(Exception e)
							{
								e.printStackTrace();
							}

						}
					};
					   Thread t = new Thread(r);
					   t.start();
				}
			}else //EXTERNAL TORRENT CLIENT
			{
				
				//IF NOT USE LINK2
				if   ((!(link1.endsWith(".torrent"))&&(!link1.startsWith("magnet:"))&&(link2!=null)))
				{
				//USE LINK2
						if   ((link2.endsWith(".torrent"))||(link2.startsWith("magnet:")))
						{
							Runtime run = Runtime.getRuntime();
							// The array form hands the link over as one argument with no shell
							// splitting. The process is not waited for.
							String[] cmd = {UI.node.get("TorrentManager",""),link2};
							run.exec(cmd);
						}
						else
							{
							success = false;
							//NO FREE LINK AVAILABLE
							}
				}
				else
					{
					Runtime run = Runtime.getRuntime();
					String[] cmd = {UI.node.get("TorrentManager",""),link1};
					run.exec(cmd);
					}

			}
			return success;
		}
	 
	
}
