/*
 * Static helpers that read the local SQLite movies.db table Movies and turn its rows into sorted
 * filter lists, single values and folder paths, plus two methods that build data from remote JSON
 * and image downloads. Every database method opens its own connection from UI.programFolder and
 * closes it before returning, so calls share no connection state. Folder locations come from the
 * UI.node preferences, keyed "MoviePath" for the main folder and "MoviePath" plus one character
 * for the others. getMultimedia saves poster, wallpaper and icon files under names built from the
 * escaped movie name, and then refreshes the selected node of MovieTab.moviesTree.
 */
package zendetia.movies;

import zendetia.core.UI;
import zendetia.utils.EscapeCharacters;
import zendetia.utils.ImageResizeAction;
import zendetia.utils.ImageResizeRequest;
import zendetia.utils.ImageResizeService;
import zendetia.utils.ImageUtils;
import zendetia.utils.Sorter;

import java.io.File;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.swing.tree.DefaultTreeModel;

import org.apache.commons.io.FileUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class MovieUtilities {

	public MovieUtilities(){
	}

	/**
	 * Distinct non-empty directors in ascending order, headed by an empty entry; the empty string
	 * sorts before any other string, so it stays first after Collections.sort.
	 */
	public static ArrayList<String> getDirectors() throws Exception{
        Connection conn = DriverManager.getConnection("jdbc:sqlite://"+UI.programFolder+"movies.db");
		PreparedStatement query = conn.prepareStatement("SELECT director FROM Movies");
		ResultSet res = query.executeQuery();
		ArrayList<String> directors = new ArrayList<String>();
		directors.add("");
		while (res.next()){
			String s = res.getString(1);
			// A NULL director column reaches equals here, so rows are expected to hold a string.
			if (!s.equals(""))
				directors.add(s);
		}
		res.close();
		query.close();
		conn.close();
		directors = Sorter.removeDuplicate(directors);
		Collections.sort(directors);
		return directors;
	}

	/**
	 * Distinct release years, newest first, taken from the first four characters of each stored
	 * year value (for example "1995-12-15" gives "1995").
	 */
	public static ArrayList<String> getYears() throws Exception{
        Connection conn = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder+"movies.db");
		PreparedStatement query = conn.prepareStatement("SELECT year FROM Movies");
		ResultSet res = query.executeQuery();
		ArrayList<String> years = new ArrayList<String>();
		while (res.next()){
			String s = res.getString(1);
			if (s != null && !s.equals("")){
				// Needs at least four characters; a shorter non-empty value throws and ends the
				// whole method.
				s = s.substring(0, 4);
				years.add(s);
			}
		}
		res.close();
		query.close();
		conn.close();
		years = Sorter.removeDuplicate(years);
		Collections.sort(years);
		// Sorting then reversing gives descending order; plain string order works for years
		// because they all have four digits.
		Collections.reverse(years);
		return years;
	}

	/**
	 * Every genre named in the comma-separated genre column, without duplicates, sorted and headed
	 * by an empty entry. For example "Drama, Comedy" adds "Drama" and " Comedy": the space after
	 * the comma is kept, so that token sorts apart from a row that starts with "Comedy".
	 */
	public static ArrayList<String> getGenres() throws Exception{
        Connection conn = DriverManager.getConnection("jdbc:sqlite://"+UI.programFolder+"movies.db");
		PreparedStatement query = conn.prepareStatement("SELECT genre FROM Movies");
		ResultSet res = query.executeQuery();
		ArrayList<String> genres = new ArrayList<String>();
		genres.add("");
		while (res.next()){
			String g = res.getString(1);
			if (g != null){
				StringTokenizer st = new StringTokenizer(g, ",");
				// No tokens means the value is empty or made only of commas; an all-comma value
				// such as "," is then added whole.
				if (!st.hasMoreTokens()){
					if (!g.equals(""))
						genres.add(g);
				}
				else{
					while (st.hasMoreTokens()) {
						String s = st.nextToken();
						if (!s.equals(""))
							genres.add(s);
					}
				}
			}

		}
		res.close();
		query.close();
		conn.close();
		genres = Sorter.removeDuplicate(genres);
		Collections.sort(genres);
		return genres;
	}

	/**
	 * Distinct first genres (text before the first comma) of all rows, sorted, with no empty entry
	 * added up front.
	 */
	public static ArrayList<String> getMainGenres() throws Exception{
        Connection conn = DriverManager.getConnection("jdbc:sqlite://"+UI.programFolder+"movies.db");
		PreparedStatement query = conn.prepareStatement("SELECT genre FROM Movies");
		ResultSet res = query.executeQuery();
		ArrayList<String> genres = new ArrayList<String>();
		while (res.next()){
			String g = res.getString(1);
			// A NULL genre makes the tokenizer throw, and an empty or all-comma value makes
			// nextToken throw; the catch then adds the raw value when it is not null, so an empty
			// genre shows up here as "".
			try {
				StringTokenizer st = new StringTokenizer(g, ",");
				String s = st.nextToken();
				if (!s.equals(""))
					genres.add(s);
			} catch (Exception e) {
				if (g != null)
					genres.add(g);
			}

		}
		res.close();
		query.close();
		conn.close();
		genres = Sorter.removeDuplicate(genres);
		Collections.sort(genres);
		return genres;
	}

	/**
	 * First genre of one movie. A NULL genre makes the tokenizer throw and the method returns
	 * null; an empty genre returns "".
	 */
	public static String getMainGenre(String id) throws Exception{
        Connection conn = DriverManager.getConnection("jdbc:sqlite://"+UI.programFolder+"movies.db");
		PreparedStatement query = conn.prepareStatement("SELECT genre FROM Movies WHERE id = ?");
		query.setString(1, id);
		ResultSet res = query.executeQuery();
		res.next();
		String g = res.getString(1);
		res.close();
		query.close();
		conn.close();
		try {
			StringTokenizer st = new StringTokenizer(g, ",");
			return st.nextToken();
		} catch (Exception e) {
			return g;
		}


	}

	/**
	 * Director of one movie, or "" when the lookup throws for any reason; failures while closing
	 * are ignored.
	 */
	public static String getDirector(String id) {
        PreparedStatement query = null;
        ResultSet res = null;
        String director = "";
        Connection conn = null;
        try{
            conn = DriverManager.getConnection("jdbc:sqlite://"+UI.programFolder+"movies.db");
            query = conn.prepareStatement("SELECT director FROM Movies WHERE id = ?");
            query.setString(1, id);
            res = query.executeQuery();
            res.next();
            return res.getString(1);
        }catch(Exception e){
            return director;
        }finally{
            try { res.close(); query.close(); } catch (Exception e) { }
            try { if (conn != null) conn.close(); } catch (Exception e) { }
        }
    }

	/**
	 * Fetches and stores the images for one movie in mvpathstring: the poster as the banner, the
	 * backdrop as the wallpaper, and a small icon under programFolder/MoviesIcons. The movie's
	 * poster and wallpaper fields must already hold full URLs, as getMovieObject sets them.
	 */
	public void getMultimedia(String mn, String mvpathstring, Movie movie, boolean refresh){
		try{
			File fm = new File(mvpathstring);
			if (!fm.exists())
				fm.mkdirs();
			if (fm.exists()){
				String mainPoster = movie.getPoster(); // w185
				String wallPaper = movie.getWallpaper(); // original

				// Both names are built from the escaped movie name, so the same movie always maps
				// to the same files and an existing file suppresses a new download.
				File f1 = new File(mvpathstring+"/_banner_"+EscapeCharacters.escape(mn)+".jpg");
				File f2 = new File(mvpathstring+"/_wallpaper_"+EscapeCharacters.escape(mn)+".jpg");

				// A download or resize failure here is only printed, so the icon step below still
				// runs.
				try{
					if (!f1.exists()){
						URL url = new URL(mainPoster);
						FileUtils.copyURLToFile(url, new File(mvpathstring+"/_banner_"+EscapeCharacters.escape(mn)+".jpg"));

					}

					// The wallpaper is fetched again on refresh, while the banner only when it is
					// absent.
					if (!f2.exists() || refresh){
						URL url2 = new URL(wallPaper);
						// The download goes to a "_temp" file first because the resize reads that
						// file and writes the final ".jpg"; the temp file is deleted afterwards.
						FileUtils.copyURLToFile(url2, new File(mvpathstring+"/_wallpaper_"+EscapeCharacters.escape(mn)+".jpg_temp"));
                        ImageResizeService handler = new ImageResizeService();
                        ImageResizeRequest request = new ImageResizeRequest();
                        request.setSourceFilePath(mvpathstring+"/_wallpaper_"+EscapeCharacters.escape(mn)+".jpg_temp");
                        request.setTargetHeight(UI.HEIGHT);
                        request.setTargetWidth(UI.WIDTH);
                        request.setMaintainAspect(true);
                        // Keeps the aspect ratio and crops to the UI.WIDTH by UI.HEIGHT frame, and
                        // ALWAYS resizes whatever the source size.
                        request.setCropToAspect(true);
                        request.setResizeAction(ImageResizeAction.ALWAYS);
                        request.setDestinationFilePath(mvpathstring+"/_wallpaper_"+EscapeCharacters.escape(mn)+".jpg");
                        handler.resize(request);
                        File d = new File(mvpathstring+"/_wallpaper_"+EscapeCharacters.escape(mn)+".jpg_temp");
                        d.delete();
					}
				}catch(Exception e){
					e.printStackTrace();
				}

				File f = new File(UI.programFolder+"MoviesIcons/"+EscapeCharacters.escape(mn)+".png");
				if (!f.exists()){
					URL u = new URL(mainPoster);
					// mkdir makes only this last folder, so UI.programFolder must already exist.
					File ff = new File(UI.programFolder+"MoviesIcons");
					if (!ff.exists())
						ff.mkdir();
					ImageUtils imu = new ImageUtils();
					// The icon is a 50 by 73 PNG made from the poster URL; it is the file the tree
					// renderer loads through MovieNode.getIcon("MoviesIcons").
					imu.createThumbnail(u.toString(),UI.programFolder+"MoviesIcons/"+EscapeCharacters.escape(mn)+".png", 50, 73, false, 0);
				}

				// Outside refresh the selected tree node is marked changed so the tree draws its
				// new icon; with no selection getSelectionPath returns null and the outer catch
				// prints the exception.
				if (!refresh){
					MovieNode nodox = (MovieNode) MovieTab.moviesTree.getSelectionPath().getLastPathComponent();
					((DefaultTreeModel) MovieTab.moviesTree.getModel()).nodeChanged(nodox);
					MovieTab.moviesTree.repaint();
				}

			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * One Movie per row that has a non-empty year, holding only the title and the four-character
	 * year as release date; any row that throws is skipped silently.
	 */
	public static ArrayList<Movie> getZendeTiaMovies() throws Exception{
        Connection conn = DriverManager.getConnection("jdbc:sqlite://"+UI.programFolder+"movies.db");
		PreparedStatement query = conn.prepareStatement("SELECT * FROM Movies");
		ResultSet res = query.executeQuery();
		ArrayList<Movie> listaFilmFT = new ArrayList<Movie>();
		while (res.next()){
			try{
				Movie m = new Movie();
				String year = res.getString("year");
				String yy = "";
				if (year != null && !year.equals("")){
					yy = year.substring(0, 4);
					m.setName(res.getString("title"));
					m.setRelease_date(yy);
					listaFilmFT.add(m);
				}
			}catch(Exception e){

			}
		}
		res.close();
		query.close();
		conn.close();
		return listaFilmFT;
	}

	/**
	 * Full folder path for one movie: the chosen library folder plus "/" plus the escaped "Title
	 * (YYYY)". For example title "Heat" and year "1995-12-15" in the main folder give
	 * "<MoviePath>/Heat (1995)" before escaping.
	 */
	public static String getMovieFolder(String movie_id) throws Exception{
        Connection conn = DriverManager.getConnection("jdbc:sqlite://"+UI.programFolder+"movies.db");
		PreparedStatement query = null;
		try {
		query = conn.prepareStatement("SELECT * FROM Movies WHERE id = ?");
		query.setString(1, movie_id);
		ResultSet res = query.executeQuery();
		res.next();
		String movieFolder = res.getString("folder");
		String year = res.getString("year");
		String yy = "";
		if (year != null && !year.equals(""))
			yy = year.substring(0, 4);
		String mn = res.getString("title")+" ("+yy+")";
		// The main folder preference falls back to "Movies" under the user's home directory, and
		// is created, one level only, when it is missing.
		String mainFolder = UI.node.get("MoviePath", System.getProperty("user.home")+"/Movies");
		File f = new File(mainFolder);
		if (!f.exists())
			f.mkdir();
		// Any alias other than "" or "Main folder" must have at least eight characters: the one at
		// index 7 picks the preference key, so an alias whose eighth character is "2" reads
		// "MoviePath2". An unset key falls back to the main folder.
		if (!movieFolder.equals("") && !movieFolder.equals("Main folder")){
			String index = movieFolder.substring(7,8);
			movieFolder = UI.node.get("MoviePath"+index,"");
			if (movieFolder.equals(""))
				movieFolder = mainFolder;
		}
		else
			movieFolder = mainFolder;
		mn = movieFolder+"/"+EscapeCharacters.escape(mn);
		res.close();
		return mn;
		} finally {
			if (query != null)
				query.close();
			conn.close();
		}
	
	}
	
	/**
	 * Raw folder alias stored for a movie, passed unchanged to getCurrentPath or the mapping in
	 * getMovieFolder.
	 */
	public static String getMovieFolderAlias(String movie_id) throws Exception{
        Connection conn = DriverManager.getConnection("jdbc:sqlite://"+UI.programFolder+"movies.db");
		PreparedStatement query = conn.prepareStatement("SELECT * FROM Movies WHERE id = ?");
		query.setString(1, movie_id);
		ResultSet res = query.executeQuery();
		res.next();
		String movieFolder = res.getString("folder");
		res.close();
		query.close();
		conn.close();
		
		return movieFolder;
	
	}
	
	/**
	 * Same alias-to-folder mapping as getMovieFolder, except that an unset "MoviePath" plus index
	 * key returns "" instead of the main folder.
	 */
	public static String getCurrentPath(String path_id){
		String currentFolder = "";
		if (path_id.equals("Main folder")){
			currentFolder = UI.node.get("MoviePath", System.getProperty("user.home")+"/Movies");			
		}else{
			String index = path_id.substring(7,8);
			currentFolder = UI.node.get("MoviePath"+index,"");
		}
		
		return currentFolder;
	}
	
	/**
	 * True only when a row with this id exists; any exception counts as absent.
	 */
	public static boolean exists(String id){
		Connection conn = null;
		ResultSet res = null;
		PreparedStatement query = null;
		try{
            conn = DriverManager.getConnection("jdbc:sqlite://"+UI.programFolder+"movies.db");
			query = conn.prepareStatement("SELECT * FROM Movies WHERE id = ?");
			query.setString(1, id);
			res = query.executeQuery();
			if (res.next()){
				return true;
			}else{
				return false;
			}
		}catch(Exception e){
			return false;
		}finally{
			try { if (res!=null){res.close();} if (query!=null){query.close();} if (conn!=null){conn.close();} } catch (Exception e) { }
		}
	}
	
	/**
	 * Looks up an id from a "Title (Year)" name: the title is the text before the first "(",
	 * trimmed, and the year the text between the first "(" and the first ")". For example "Heat
	 * (1995)" queries title "Heat" with year LIKE "1995%", so a stored "1995-12-15" matches. A
	 * name without both parentheses throws in substring and yields "".
	 */
	public static String getMovieId(String complete_name){
		Connection conn = null;
		ResultSet res = null;
		PreparedStatement query = null;
		try{
			String name = complete_name.substring(0,complete_name.indexOf("(")).trim();
			String year = complete_name.substring(complete_name.indexOf("(")+1,complete_name.indexOf(")"));
            conn = DriverManager.getConnection("jdbc:sqlite://"+UI.programFolder+"movies.db");
			query = conn.prepareStatement("SELECT id FROM Movies WHERE title = ? and year LIKE ?");
			query.setString(1, name);
			// The trailing % makes this a prefix match, so a full date stored in year still
			// matches a bare year.
			query.setString(2, year+"%");
			res = query.executeQuery();
			if (res.next()){
				return res.getString(1);
			}else{
				return "";
			}
		}catch(Exception e){
			return "";
		}finally{
			try { if (res!=null){res.close();} if (query!=null){query.close();} if (conn!=null){conn.close();} } catch (Exception e) { }
		}
	}
	
	/**
	 * Stored rss column for one movie, or "" when there is no row or the lookup throws.
	 */
	public static String getMovieRSS(String movie_id){
		Connection conn = null;
		ResultSet res = null;
		PreparedStatement query = null;
		try{
            conn = DriverManager.getConnection("jdbc:sqlite://"+UI.programFolder+"movies.db");
			query = conn.prepareStatement("SELECT rss FROM Movies WHERE id = ?");
			query.setString(1, movie_id);
			res = query.executeQuery();
			if (res.next()){
				return res.getString(1);
			}else{
				return "";
			}
		}catch(Exception e){
			return "";
		}finally{
			try { if (res!=null){res.close();} if (query!=null){query.close();} if (conn!=null){conn.close();} } catch (Exception e) { }
		}
	}
	
	/**
	 * Builds a Movie from the cached JSON for this id and language, filling text fields, image
	 * URLs, cast, crew, genres and companies.
	 */
	public static Movie getMovieObject(String movie_id, String language){
		Movie m = new Movie();
		try{
			// Image URLs are made from this base URL plus a size segment ("w185" or "original")
			// plus the relative path from the JSON.
			JSONObject json = MovieDBParser.getCachedJson(MovieDBParser.getMovieUrl(movie_id, language), movie_id, language,false);
			String baseUrl = MovieDBParser.getImagesURL();
			String original_name = (String) json.get("original_title");
			String idm = String.valueOf(json.get("id"));
			String name = (String) json.get("title");
			String overview = (String) json.get("overview");
			// Missing text fields become "", a missing rating becomes "0", and a missing runtime
			// becomes "", so later string handling never sees null or "null".
			overview = overview == null?"":overview;
			String rating = String.valueOf(json.get("vote_average"));
			rating = rating.equals("null")?"0":rating;
			String runtime = String.valueOf(json.get("runtime"));
			runtime = runtime.equals("null")?"":runtime;
			String homepage = (String) json.get("homepage");
			// With no homepage, a movie page URL is built from the id and language instead.
			if (homepage == null || homepage.length() == 0){
					homepage = "http://www.themoviedb.org/movie/"+movie_id+"?language="+language;
			}
			String date = (String) json.get("release_date");
			date = date == null?"":date;
			String tagline = (String) json.get("tagline");
			tagline = tagline == null?"":tagline;
			String imdb_id = (String) json.get("imdb_id");
			imdb_id = imdb_id == null?"":imdb_id;
			String poster = (String) json.get("poster_path");
			poster = baseUrl+"w185"+poster;
			String wallpaper = (String) json.get("backdrop_path");
			wallpaper = baseUrl+"original"+wallpaper;
			JSONObject castObj = (JSONObject) json.get("casts");
			JSONArray cast_arr = (JSONArray) castObj.get("cast");
			Iterator itr3 =cast_arr.iterator();
			String director = "";
			ArrayList<Person> cast_list = new ArrayList<Person>();
			ArrayList<Person> directors_list = new ArrayList<Person>();
			while(itr3.hasNext()){
				Person p = new Person();
				JSONObject featureJsonObj = (JSONObject)itr3.next();   
				String profile_path = (String) featureJsonObj.get("profile_path");
				String id = String.valueOf(featureJsonObj.get("id"));
				String p_name = (String) featureJsonObj.get("name");
				String p_role = (String) featureJsonObj.get("character");      
				String p_url = "http://www.themoviedb.org/person/"+id;
				String p_thumb = baseUrl+"w185"+profile_path;
				if (profile_path == null || profile_path.equals(""))
					p_thumb = "http://cf2.themoviedb.org/assets/8ede7fdf39f4c/images/no-profile-w185.jpg";
				p.setName(p_name);
				p.setPicture(p_thumb);
				p.setRole(p_role);
				p.setUrl(p_url);   
				cast_list.add(p);
			}
			JSONArray prod_arr = (JSONArray) castObj.get("crew");
			Iterator itr4 =prod_arr.iterator();
			// Every crew member goes into the producers list, but only the first whose job is
			// "Director" sets the director name.
			boolean found = false;
			while(itr4.hasNext()){
				Person p = new Person();
				JSONObject featureJsonObj = (JSONObject)itr4.next();   
				String profile_path = (String) featureJsonObj.get("profile_path");
				String id = String.valueOf(featureJsonObj.get("id"));
				String p_name = (String) featureJsonObj.get("name");
				String p_job = (String) featureJsonObj.get("job");
				// A crew entry without a job makes equals throw here, which ends the parse through
				// the catch below.
				if (p_job.equals("Director") && !found){
					director = p_name;
					found = true;
				}
				String p_url = "http://www.themoviedb.org/person/"+id;
				String p_thumb = baseUrl+"w185"+profile_path;
				if (profile_path == null || profile_path.equals(""))
					p_thumb = "http://cf2.themoviedb.org/assets/8ede7fdf39f4c/images/no-profile-w185.jpg";
				p.setName(p_name);
				p.setPicture(p_thumb);
				p.setUrl(p_url);
				p.setJob(p_job);
				directors_list.add(p);
			}
			String categories = "";
			JSONArray genres = (JSONArray) json.get("genres");
			Iterator itr =genres.iterator();
			int i = 0;
			while(itr.hasNext()){
				JSONObject featureJsonObj = (JSONObject)itr.next();
				String category = (String) featureJsonObj.get("name");
				// The first genre listed becomes the main genre; all names are joined with ", ",
				// for example "Drama, Crime".
				if (i == 0)
					m.setMain_genre(category);
				categories+=category;
				if (itr.hasNext())
					categories+=", ";
				i++;
			}			
			ArrayList<Company> company_list = new ArrayList<Company>();
			JSONArray companies = (JSONArray) json.get("production_companies");
			Iterator itr2 = companies.iterator();
			while(itr2.hasNext()){
				Company c = new Company();
				JSONObject featureJsonObj = (JSONObject)itr2.next();
				String company_name = (String) featureJsonObj.get("name");
				String company_id = String.valueOf(featureJsonObj.get("id"));
				c.setId(company_id);
				c.setName(company_name);
				company_list.add(c);
			}
			// The setters run only here, so when any step above throws the Movie returned below
			// has at most its main genre set.
			m.setId(idm);
			m.setOriginal_name(original_name);
			m.setOverview(overview);
			m.setRating(rating);
			m.setRuntime(runtime);
			m.setHomepage(homepage);
			m.setRelease_date(date);
			m.setTagline(tagline);
			m.setImdb_id(imdb_id);
			m.setPoster(poster);
			m.setCompanies(company_list);
			m.setDirector(director);
			m.setCast(cast_list);
			m.setGenre_list(categories);
			m.setWallpaper(wallpaper);
			m.setName(name);
			m.setProducers(directors_list);
			return m;
		}catch(Exception e){
			e.printStackTrace();
		}
		return m;    	
	}

	/**
	 * "Title (YYYY)" for one movie, the same format getMovieId parses; an empty year gives "Title
	 * ()", and a SQLException gives "".
	 */
	public static String getCompleteMovieName(String movie_id) {
		ResultSet res = null;
		PreparedStatement query = null;
		Connection conn = null;
        try{
            conn = DriverManager.getConnection("jdbc:sqlite://"+UI.programFolder+"movies.db");
            query = conn.prepareStatement("SELECT * FROM Movies WHERE id = ?");
            query.setString(1, movie_id);
            res = query.executeQuery();
            res.next();
            String year = res.getString("year");
            String yy = "";
            if (year != null && !year.equals(""))
                yy = year.substring(0, 4);
            return res.getString("title")+" ("+yy+")";
        }catch(SQLException e){
            e.printStackTrace();
        }finally{
            try { res.close(); query.close();} catch (Exception e) { e.printStackTrace(); }
            try { if (conn != null) conn.close(); } catch (Exception e) { e.printStackTrace(); }
        }
        return "";
    }

}
