package zendetia.movies;

import zendetia.core.UI;
import zendetia.utils.EscapeCharacters;
import zendetia.utils.FeedManager;
import zendetia.utils.MSG;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.Enumeration;

import javax.swing.JOptionPane;
import javax.swing.tree.TreePath;

import org.apache.commons.io.FileUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Adds a movie found on TMDb: the Movies row, the "Title (Year)" leaf saved in movies.dat, and its
 * folder holding id.txt.
 */
public class MovieAdding {

	/**
	 * Searches TMDb for the title and adds the movie the user picks. The folder path defaults to
	 * MoviePath and the alias is a folder label such as "Main folder" or "Folder 2".
	 * 
	 * @return the movie folder, or null when the title is null or nothing is picked.
	 */
	public File addMovie(String title, String folderPath, String folderAlias) throws Exception {
		if (title == null)
			return null;
		String lang = UI.node.get("MovieLanguage", "en");
		JSONArray results = (JSONArray) MovieDBParser.getJson(MovieDBParser.getSearchUrl(title, lang)).get("results");
		if (results == null || results.isEmpty())
			throw new Exception(title + ": 0 " + MSG.getString("General.results"));
		String[] labels = new String[results.size()];
		for (int i = 0; i < labels.length; i++) {
			JSONObject r = (JSONObject) results.get(i);
			labels[i] = label((String) r.get("title"), (String) r.get("release_date"));
			if (Arrays.asList(labels).indexOf(labels[i]) < i)
				labels[i] += " [" + r.get("id") + "]";
		}
		Object chosen = labels.length == 1 ? labels[0] : JOptionPane.showInputDialog(null, MSG.getString("General.select"),
				title, JOptionPane.QUESTION_MESSAGE, null, labels, labels[0]);
		if (chosen == null)
			return null;
		String id = String.valueOf(((JSONObject) results.get(Arrays.asList(labels).indexOf(chosen))).get("id"));
		Movie m = MovieUtilities.getMovieObject(id, lang);
		if (m.getId().length() == 0)
			throw new Exception(MSG.getString("MovieLoading.error") + ": " + id);
		return add(m, folderPath, folderAlias);
	}

	/**
	 * Stores the movie unless its id is already in the Movies table, selects its leaf and makes
	 * its folder with id.txt, named by the stored title when the movie was already there.
	 */
	File add(Movie m, String folderPath, String folderAlias) throws Exception {
		String label = label(m.getName(), m.getRelease_date());
		MovieNode root = (MovieNode) MovieTab.model.getRoot();
		if (!MovieUtilities.exists(m.getId())) {
			Connection conn = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "movies.db");
			PreparedStatement stat = conn.prepareStatement("INSERT INTO Movies(" + MovieTab.fields + ") VALUES(?,?,?,?,'',?,?,?)");
			stat.setString(1, m.getId());
			stat.setString(2, m.getName());
			stat.setString(3, m.getRelease_date());
			stat.setString(4, alias(folderAlias));
			stat.setString(5, m.getOriginal_name());
			stat.setString(6, m.getDirector());
			stat.setString(7, m.getGenre_list());
			stat.executeUpdate();
			stat.close();
			conn.close();
			MovieNode node = new MovieNode(label);
			node.setId(m.getId());
			node.setAllowsChildren(false);
			MovieTab.model.insertNodeInto(node, root, root.getChildCount());
			FeedManager.saveFeeds(MovieTab.model, "movies.dat");
		} else
			label = MovieUtilities.getCompleteMovieName(m.getId());
		Enumeration<?> en = root.breadthFirstEnumeration();
		while (en.hasMoreElements()) {
			MovieNode nod = (MovieNode) en.nextElement();
			if (!nod.getAllowsChildren() && nod.getId().equals(m.getId())) {
				TreePath path = new TreePath(nod.getPath());
				MovieTab.moviesTree.setSelectionPath(path);
				MovieTab.moviesTree.scrollPathToVisible(path);
				break;
			}
		}
		String path = folderPath != null ? folderPath : UI.node.get("MoviePath", System.getProperty("user.home") + "/Movies");
		File folder = new File(path + "/" + EscapeCharacters.escape(label));
		folder.mkdirs();
		File idFile = new File(folder, "id.txt");
		if (!idFile.exists())
			FileUtils.writeStringToFile(idFile, m.getId(), "UTF-8");
		return folder;
	}

	/**
	 * Gives the tree label "Title (Year)" from a title and a release date such as "1979-05-25".
	 */
	static String label(String title, String date) {
		return title + " (" + (date == null || date.length() < 4 ? "" : date.substring(0, 4)) + ")";
	}

	/**
	 * Turns a shown folder label into the stored one: "Main folder" or "Folder N", the forms that
	 * MovieUtilities and MovieOptions read.
	 */
	static String alias(String folderLabel) {
		if (folderLabel == null || folderLabel.equals(MSG.getString("MovieManager.mainFolder")))
			return "Main folder";
		return "Folder " + folderLabel.substring(folderLabel.length() - 1);
	}
}
