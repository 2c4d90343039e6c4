/*
 * Reads and updates per-series settings in the TVSerial table of serial.db under UI.programFolder,
 * and builds episode lists and renamed filenames from TVRage or TVDB data. Each database method
 * opens its own SQLite connection, runs one query (mostly keyed by series name) and closes the
 * connection in finally. Failures are printed or swallowed, and a default value is returned
 * instead. getRenamedFile combines a renaming rule from preferences, tags found in the source
 * filename, the fetched episode list and getAlias. getMissingEpisodes asks TVRageParser for the
 * absolute numbers of the last viewed and last aired codes and subtracts them.
 */
package zendetia.series.utils;

import zendetia.core.UI;
import zendetia.series.info.TVDBParser;
import zendetia.series.info.TVRageParser;
import zendetia.series.objects.Episode;
import zendetia.series.objects.EpisodesObject;
import zendetia.series.objects.Series;
import zendetia.utils.Crypto;
import zendetia.utils.EscapeCharacters;
import zendetia.utils.MSG;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class SeriesUtilities {

	/**
	 * Method to list all series.
	 * @return List<Series> sorted alphabetically
	 */
	public static ArrayList<Series> getZendetiaSeries(){

		// Stays empty if the connection or query fails, because the exception is printed and the
		// list is still returned.
		ArrayList<Series> seriesList = new ArrayList<Series>();

		java.sql.Connection conn = null;
		java.sql.ResultSet res = null;
		java.sql.PreparedStatement query = null;

		try{
			conn = java.sql.DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "serial.db");
			query = conn.prepareStatement("SELECT name,id FROM TVSerial ORDER BY name");
			res = query.executeQuery();
			while(res.next()){
				Series s = new Series();
				s.setName(res.getString(1));
				s.setId(res.getString(2));
				seriesList.add(s);
			}
			query.close();
			res.close();
		}catch(Exception e){e.printStackTrace();}
		finally{
			try{
				if(res != null) res.close();
				if(query != null) query.close();
				if(conn != null) conn.close();
			}catch(java.sql.SQLException e){}
		}

		return seriesList;
	}

	/**
	 * Method to list all but ghost series.
	 * @return List<Series> sorted alphabetically
	 */
	public static ArrayList<Series> getZendetiaSeriesNotGhost(){

		// Same as getZendetiaSeries, but only rows whose ghost column is 0 are listed.
		ArrayList<Series> seriesList = new ArrayList<Series>();

		java.sql.Connection conn = null;
		java.sql.ResultSet res = null;
		java.sql.PreparedStatement query = null;

		try{
			conn = java.sql.DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "serial.db");
			query = conn.prepareStatement("SELECT name,id FROM TVSerial WHERE ghost = 0 ORDER BY name");
			res = query.executeQuery();
			while(res.next()){
				Series s = new Series();
				s.setName(res.getString(1));
				s.setId(res.getString(2));
				seriesList.add(s);
			}
			query.close();
			res.close();
		}catch(Exception e){e.printStackTrace();}
		finally{
			try{
				if(res != null) res.close();
				if(query != null) query.close();
				if(conn != null) conn.close();
			}catch(java.sql.SQLException e){}
		}

		return seriesList;
	}

	public static EpisodesObject getEpisodes(String urlid,String tvdbcode,String language,String lastviewedCode){

		EpisodesObject eo = new EpisodesObject();

		ArrayList<Episode> episodes;

		// Any value of SeriesInfoSource other than TVRage, which is also the default, selects
		// TVDB. TVRage is queried by urlid, TVDB by tvdbcode and language.
		if (UI.node.get("SeriesInfoSource","TVRage").equals("TVRage")){
			TVRageParser tvrageParser = new TVRageParser();
			episodes = tvrageParser.getFastEpisodeList(urlid,false);
		}
		else{
			TVDBParser tvdbParser = new TVDBParser();
			episodes = tvdbParser.getTVDBEpisodes(tvdbcode,language);
		}

		ArrayList<String> list = new ArrayList<String>();
		// The single-space entry sits first, so the list always has a blank choice ahead of the
		// episodes.
		list.add(" ");

		String selected = "";

		for(Episode ep : episodes){
			// Each entry is formatted as "id - name (airdate)". When several episodes share
			// lastviewedCode, the last one wins, and selected stays "" if none match.
			String epis = ep.getIdNumber() + " - " + ep.getEpisodeName() + " (" + ep.getAirdate() + ")";
			list.add(epis);
			if(ep.getIdNumber().equals(lastviewedCode)) selected = epis;
		}

		eo.setLastViewed(selected);
		eo.setLis(list);

		return eo;
	}

	public String getRenamedFile(String serialName,String name) throws Exception{

		// The list comes from TVRage when the SeriesRenamerSource preference is TVRage (the
		// default), otherwise from TVDB; both are looked up by series name.
		ArrayList<Episode> episodes = new ArrayList<Episode>();

		// Load episodes list
		if (UI.node.get("SeriesRenamerSource","TVRage").equals("TVRage")){
			TVRageParser tvrageParser = new TVRageParser();
			episodes = tvrageParser.getEpisodeList(serialName,false);
		}
		else{
			TVDBParser tvdbParser = new TVDBParser();
			episodes = tvdbParser.getEpisodeList(serialName);
		}

		// Fail if there are no episodes
		if(episodes.size() == 0) throw new Exception(MSG.getString("SeriesUtilities.episodeListNA"));

		// The extension keeps its leading dot. A name without a dot makes substring throw, and
		// that exception reaches the caller.
		String extension = name.substring(name.lastIndexOf("."), name.length());
		String qualitySuffix = "";
		String versionSuffix = "";
		String sourceSuffix = "";
		String appendix = "";

		// Quality suffix
		if(name.contains("720p") && (name.contains("web-dl") == false && name.contains("web.dl") == false)) qualitySuffix = "[720p]";
		else if(name.contains("web-dl") || name.contains("web.dl")) qualitySuffix = "[WEB-DL]";
		else if(name.contains("[1080i]") || name.contains(".1080i.")) qualitySuffix = "[1080i]";
		else if(name.contains("[1080p]") || name.contains(".1080p.")) qualitySuffix = "[1080p]";
		else if(name.contains("[bdrip]") || name.contains(".bdrip.")) qualitySuffix = "[BDRIP]";
		else if(name.contains("[bluray]") || name.contains(".bluray.")) qualitySuffix = "[BLURAY]";
		else if(name.contains("[dvdrip]") || name.contains(".dvdrip.")) qualitySuffix = "[DVDRIP]";
		else if(name.contains("[hdtv]")) qualitySuffix = "[HDTV]";
		else if(name.contains("[hr]")) qualitySuffix = "[HR]";

		// Version suffix
		if(name.contains("proper") || name.contains("[p]")) versionSuffix = "[P]";
		else if(name.contains("repack") || name.contains("[r]")) versionSuffix = "[R]";

		// V2 suffix
		if(extension.equals("." + UI.node.get("VideoFilesV2","")) || name.contains("[v2]")) versionSuffix = versionSuffix + "[V2]";

		// Other tags
		if(name.contains("[karaoke]")) appendix = " [KARAOKE]";
		// These checks run in sequence and each one overwrites appendix, so [notag] beats [tag],
		// which beats [karaoke].
		if(name.contains("[tag]")) appendix = " [TAG]";
		if(name.contains("[notag]")) appendix = " [NOTAG]";

		// SF suffix
		if(name.contains("[sf]")) sourceSuffix = " [SF]";

		// Output name
		String outputName = "";

		// Rename pattern
		String rule = UI.node.get("RenamingRule","SeriesName|space|00x00| - |EpisodeTitle|space|[version]|space|[quality]");

		// Filename creation
		rule = rule.replaceAll("space", " ");
		// The default rule becomes "SeriesName 00x00 - EpisodeTitle [version] [quality]" after
		// these replacements; the remaining placeholders are filled once an episode matches.
		rule = rule.replaceAll("none","");
		rule = rule.replaceAll("\\|","");

		// If the code stays empty, no episode is searched and the method returns "".
		String code = CodeFinder.getCode(name);
		String codeOrig = code;

		if(code != ""){
			for(Episode p : episodes){
				// A ranged code is cut at its first hyphen, so only its first part is matched
				// against episode ids. codeOrig keeps the full range for the 00x00 placeholder.
				if(code.contains("-")) code = code.substring(0,code.indexOf("-"));
				if(p.getIdNumber().contains(code)){

					// SeriesName is replaced by the alias from the database, which falls back to
					// the series name itself.
					rule = rule.replace("SeriesName",getAlias(serialName));
					rule = rule.replace("00x00",codeOrig);
					rule = rule.replace("s00e00",CodeFinder.getCode2(name));
					rule = rule.replace("S00E00",CodeFinder.getCode2(name).toUpperCase());

					String epname = p.getEpisodeName();
					// Double episode handling
					if(codeOrig.contains("-")){
						if(epname.endsWith(" (1)")) epname = epname.replace(" (1)","");
						else{
							epname = epname + " - " + episodes.get(episodes.indexOf(p)+1).getEpisodeName();
						}
					}
					rule = rule.replace("EpisodeTitle",epname);
					rule = rule.replace("[version]",versionSuffix);
					rule = rule.replace("[quality]",qualitySuffix);
					// This pass removes gaps left by empty suffixes. "Title  [720p]", with an
					// empty version, becomes "Title [720p]", and the trim below drops any trailing
					// spaces.
					rule = rule.replaceAll("  ", " ");
					// Appendix and source tags come after the trimmed rule and before the
					// extension, for example "Name 1x01 - Title [720p] [SF].mkv".
					outputName = rule.trim()+appendix+sourceSuffix+extension;
					outputName = EscapeCharacters.escape(outputName);
					break;
				}
			}
		}

		return outputName;
	}

	/**
	 * Get the alias for the selected TV serial
	 */
	public String getAlias(String serialName){
		java.sql.Connection conn 		= null;
		java.sql.ResultSet res			= null;
		java.sql.PreparedStatement query = null;
		// Stays "" if the query throws. Both a missing row and a null alias column fall back to
		// serialName.
		String alias = "";
		try{
			conn = java.sql.DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "serial.db");
			query = conn.prepareStatement("SELECT alias FROM TVSerial WHERE name =?");
			query.setString(1, serialName);
			res = query.executeQuery();
			if(res.next()){
				alias = res.getString(1);
				if(alias == null) alias = serialName;
				res.close();
			}
			else alias = serialName;
		}catch(Exception e){e.printStackTrace();}
		finally{
			try{
				if(res != null)res.close();
				if(query != null)query.close();
				if(conn != null && !conn.isClosed()) conn.close();
			}catch(Exception ex){ex.printStackTrace();}
		}
		return alias;
	}

	public static int getMissingEpisodes(String id,String lastviewed,String lastaired,boolean refresh){
		// Returns 0 when the codes are equal or a number cannot be parsed, and -1 when an
		// unexpected exception escapes.
		int missing = 0;
		try{
			// Stays "0" when there is no last viewed code, so the result then equals the absolute
			// number of the last aired episode.
			String absolute1 = "0";
			String code1     = "";
			if(lastviewed != null && !lastviewed.equals("")){
				try{
					// Keeps the text up to two characters past the "x", so "3x05 - Title" gives
					// "3x05".
					code1 = lastviewed.substring(0,lastviewed.indexOf("x")+3);
				}catch(Exception ex){}
			}
			String code2 = "";
			if(lastaired != null && !lastaired.equals("")){
				try{
					code2 = lastaired.substring(0,lastaired.indexOf("x")+3);
					// Drops one leading zero so that "03x05" compares equal to a last viewed code
					// of "3x05".
					if(code2.startsWith("0")) code2 = code2.substring(1,code2.length());
				}catch(Exception ex){}
			}
			if(!code1.equals(code2)){
				if(!code1.equals("")) absolute1 = TVRageParser.getAbsoluteNumber(code1, id, refresh);
				try{
					String absolute2 = TVRageParser.getAbsoluteNumber(code2, id, refresh);
					int number1 = Integer.parseInt(absolute1);
					int number2 = Integer.parseInt(absolute2);
					// For example, absolute numbers 12 (viewed) and 15 (aired) give 3 missing
					// episodes.
					missing = number2 - number1;
				}catch(Exception ec){
					missing = 0;
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			missing = -1;
		}
		return missing;
	}

	public static String getMagicCode(String serialName){

		java.sql.Connection conn = null;
		java.sql.ResultSet res = null;
		java.sql.PreparedStatement query = null;
		try{

			conn = java.sql.DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "serial.db");
			query = conn.prepareStatement("SELECT address,id,urlid,tvdbcode,status FROM TVSerial WHERE name =?");
			query.setString(1, serialName);
			res = query.executeQuery();

			String idsf   = "";
			String idit   = "";
			String idtvr  = "";
			String idtvdb = "";
			String status = "";

			if(res.next()){
				idsf = res.getString(1);
				idit = res.getString(2);
				idtvr = res.getString(3);
				idtvdb = res.getString(4);
				status = res.getString(5);
			}else return "";

			res.close();
			query.close();

			// Any status other than "ongoing" is encoded as "e".
			if(status.equals("ongoing")) status = "o";
			else status = "e";

			// Empty identifiers become "*" so every field between the pipes is non-empty.
			if(idsf.length() == 0) idsf = "*";
			if(idit.length() == 0) idit = "*";
			if(idtvr.length() == 0) idtvr = "*";
			if(idtvdb.length() == 0) idtvdb = "*";

			// The fields are joined with pipes in the order name, urlid, tvdbcode, address, id,
			// status, then Base64-encoded. A query or encoding failure is swallowed and gives "".
			String magicCode = "|" + serialName + "|" + idtvr + "|" + idtvdb + "|" + idsf + "|" + idit + "|" + status + "|";
			return Crypto.base64encode(magicCode);
		}catch(Exception e){}
		finally{
			try{
				if(res != null) res.close();
				if(query != null) query.close();
				if(conn != null) conn.close();
			}catch(java.sql.SQLException e){}
		}
		return "";
	}

	public static boolean isTranscodingEnabled(final String serialName){
		java.sql.Connection conn 		= null;
		java.sql.ResultSet res			= null;
		java.sql.PreparedStatement query = null;
		// False is returned both when no row matches and when any exception occurs.
		boolean trans = false;
		try{
			conn = java.sql.DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "serial.db");
			query = conn.prepareStatement("SELECT transcode FROM TVSerial WHERE name =?");
			query.setString(1, serialName);
			res = query.executeQuery();
			if(res.next()){
				trans = res.getBoolean(1);
			}
			else trans = false;
			query.close();
		}catch(Exception e){
			return false;
		}finally{
			try {
				if(res != null) res.close();
				if(query != null) query.close();
				if(conn != null && !conn.isClosed()) conn.close();
			} catch (SQLException e) {e.printStackTrace();}
		}
		return trans;
	}
	
	public static boolean isGhost(final String serialName){
		java.sql.Connection conn 		= null;
		java.sql.ResultSet res			= null;
		java.sql.PreparedStatement query = null;
		// Like isTranscodingEnabled, an unknown name or a failure reads as not ghost.
		boolean ghost = false;
		try{
			conn = java.sql.DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "serial.db");
			query = conn.prepareStatement("SELECT ghost FROM TVSerial WHERE name =?");
			query.setString(1, serialName);
			res = query.executeQuery();
			if(res.next()){
				ghost = res.getBoolean(1);
			}
			else ghost = false;
			query.close();
		}catch(Exception e){
			return false;
		}finally{
			try {
				if(res != null) res.close();
				if(query != null) query.close();
				if(conn != null && !conn.isClosed()) conn.close();
			} catch (SQLException e) {e.printStackTrace();}
		}
		return ghost;
	}
	
	public static String getStorageFolder(final String serialName){
		String folder = "";

		java.sql.Connection conn = null;
		try{
			conn = java.sql.DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "serial.db");
			java.sql.PreparedStatement query = conn.prepareStatement("SELECT archiveFolder FROM TVSerial WHERE name = ?");
			query.setString(1, serialName);
			java.sql.ResultSet res = query.executeQuery();
			if(res.next()){
				folder = res.getString(1);
			}
			query.close();
			res.close();
		}catch(Exception e) {e.printStackTrace();}
		finally{
			try{
				if(conn != null) conn.close();
			}catch(java.sql.SQLException e){}
		}

		// A NULL archiveFolder column is turned into "" so callers never get null from here.
		if(folder == null) return "";
		return folder;
	}

	public static String getTempFolder(final String serialName){
		String folder = "";

		java.sql.Connection conn = null;
		try{
			conn = java.sql.DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "serial.db");
			java.sql.PreparedStatement query = conn.prepareStatement("SELECT subfolder FROM TVSerial WHERE name = ?");
			query.setString(1, serialName);
			java.sql.ResultSet res = query.executeQuery();
			if(res.next()){
				folder = res.getString(1);
			}
			query.close();
			res.close();
		}catch(Exception e) {e.printStackTrace();}
		finally{
			try{
				if(conn != null) conn.close();
			}catch(java.sql.SQLException e){}
		}

		// A NULL subfolder column becomes "", just as in getStorageFolder.
		if(folder == null) return "";
		return folder;
	}

	public static String getLastViewedEpisode(final String serialName){
		java.sql.Connection conn = null;
		java.sql.ResultSet res = null;
		java.sql.PreparedStatement query = null;
		// Remains "" when the query throws, since the exception is only printed.
		String lastViewed = "";
		try{
			conn = java.sql.DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "serial.db");
			query = conn.prepareStatement("SELECT lastviewed FROM TVSerial WHERE name = ?");
			query.setString(1, serialName);
			res = query.executeQuery();
			lastViewed = res.getString(1);
			query.close();
			res.close();
		}catch(Exception e) {e.printStackTrace();}
		finally{
			try{
				if(res != null) res.close();
				if(query != null) query.close();
				if(conn != null) conn.close();
			}catch(java.sql.SQLException e){}
		}
		return lastViewed;
	}

	public static void  setLastViewedEpisode(final String serialName, final String lastviewed){

		java.sql.Connection conn = null;
		java.sql.PreparedStatement query = null;

		try{
			conn = java.sql.DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "serial.db");
			// Every row with this name is updated, and an unknown name changes nothing.
			query = conn.prepareStatement("UPDATE TVSerial set lastviewed=? WHERE name =?");
			query.setString(1, lastviewed);
			query.setString(2, serialName);
			query.executeUpdate();
			query.close();
		}catch(Exception e) {e.printStackTrace();}
		finally{
			try{
				if(query != null) query.close();
				if(conn != null) conn.close();
			}catch(java.sql.SQLException e){}
		}
	}
	
	public static String getGlueName(String serialName){
		// The series name is the fallback whenever the lookup or the name building below throws.
		String ggname = serialName;
		
		java.sql.Connection conn = null;
		java.sql.ResultSet res = null;
		java.sql.PreparedStatement query = null;
		
		try{
			conn = java.sql.DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "serial.db");
			query = conn.prepareStatement("SELECT ggname FROM TVSerial WHERE name = ?");
			query.setString(1, serialName);
			res = query.executeQuery();
			String gg = null;
			if(res.next()){
				gg = res.getString(1);
			}
			// A stored ggname that is neither null nor empty is used as is; otherwise a name is
			// derived from the title.
			if(gg == null || gg.equals("")){
				// Build the name from the lowercase title, without punctuation and articles
				String showNameEscaped = serialName.toLowerCase().replaceAll(" ", "_").replaceAll(":", "").replaceAll("!", "").replaceAll("'", "").replaceAll("&", "").replaceAll("ó", "");
				// Hyphens become underscores as well, so they split tokens like spaces do.
				showNameEscaped = showNameEscaped.replaceAll("-", "_");
				String newName = "";
				StringTokenizer st = new StringTokenizer(showNameEscaped, "_");
				while(st.hasMoreTokens()){
					String token = st.nextToken();
					// For example, "The Walking Dead: A Story" becomes the tokens the, walking,
					// dead, a, story and builds "walking_dead_story_". If every token is an
					// article, newName stays "" and the substring below throws, leaving ggname as
					// serialName.
					if(!token.equals("a") && !token.equals("and") && !token.equals("the")) newName += token + ("_");
				}
				// Remove trailing _
				ggname = newName.substring(0, newName.lastIndexOf("_"));
			}
			else ggname = gg;
			query.close();
			res.close();
		}catch(Exception e) {e.printStackTrace();}
		finally{
			try{
				if(res != null) res.close();
				if(query != null) query.close();
				if(conn != null) conn.close();
			}catch(java.sql.SQLException e){}
		}
		
		return ggname;
	}
}
