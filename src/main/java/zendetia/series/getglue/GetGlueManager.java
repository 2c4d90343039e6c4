/*
 * Talks to the GetGlue v2 API with OAuth 1.0a signed GET requests and keeps a rolling daily
 * check-in allowance in UI.reservedNode. authorizeApp stores the access token in UI.node, and
 * every later call signs with it; doCheckIn refuses while that token is empty or the allowance is
 * used up. sign builds the sorted, signed query, call fetches and parses the XML answer and throws
 * on an error element, and parseStickers turns sticker elements into Sticker objects, which
 * saveStickers serialises to disk.
 */
package zendetia.series.getglue;

import zendetia.core.UI;
import zendetia.series.utils.SeriesUtilities;
import zendetia.utils.BrowserLauncher;
import zendetia.utils.MSG;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * GetGlue client (API v2, OAuth 1.0a signed requests). Check-ins are limited to 40 in 24 hours,
 * counted in UI.reservedNode (ggCount, ggTotalCount, startDate). Answers are XML; stickers are
 * &lt;sticker&gt; elements with key, title, description and image children, failures carry an
 * &lt;error&gt; element.
 */
public class GetGlueManager
{
	static final String API = "http://api.getglue.com/v2/";
	static final String OAUTH = "https://api.getglue.com/oauth/";
	/** The application's consumer key and secret, given as system properties. */
	static final String CONSUMER_KEY = System.getProperty("getglue.key", "");
	static final String CONSUMER_SECRET = System.getProperty("getglue.secret", "");
	static final int MAX_CHECKINS = 40;
	/**
	 * 86,400,000 ms, the length of one check-in allowance window.
	 */
	static final long DAY = 24 * 60 * 60 * 1000L;

	/**
	 * Checks in on object category/title (for example tv_shows/the_big_bang_theory). A manual
	 * check-in is recorded in the history and its stickers are shown; the daemon records the
	 * automatic ones itself.
	 */
	public static CheckInResult doCheckIn(String title, boolean auto, String comment, String category)
	{
		// Runs first so that an expired window resets ggCount before the limit test.
		checkDate();
		ArrayList<Sticker> stickers = new ArrayList<Sticker>();
		boolean ok = false;
		try
		{
			// With 40 check-ins already counted the call is refused; automatic check-ins pass
			// through here too, so they count against the limit.
			if (UI.reservedNode.getInt("ggCount", 0) >= MAX_CHECKINS)
				throw new Exception(MSG.getString("GetGlueTab.maxCheckIns", MAX_CHECKINS));
			if (UI.node.get("GGtoken", "").equals(""))
				throw new Exception(MSG.getString("GetGlueTab.unauthorizedWarning"));
			Map<String, String> params = new HashMap<String, String>();
			params.put("objectId", objectId(category, title));
			params.put("source", "http://getglue.com/");
			params.put("app", "ZendeTia");
			// An empty comment is left out of the request; comment must not be null, because a
			// null here is caught as a failed check-in.
			if (comment.length() != 0) params.put("comment", comment);
			Document doc = call("user/addCheckin", params);
			stickers = parseStickers(doc);
			ok = true;
			// The counters rise only after call() returned without an error element.
			UI.reservedNode.putInt("ggCount", UI.reservedNode.getInt("ggCount", 0) + 1);
			UI.reservedNode.putInt("ggTotalCount", UI.reservedNode.getInt("ggTotalCount", 0) + 1);
			// Shows the remaining allowance; after the third check-in of a window, 40 - 3 = 37.
			GetGlueTab.available.setText("<html>" + MSG.getString("GetGlueTab.availableCheckIns") + ": <b>" + (MAX_CHECKINS - UI.reservedNode.getInt("ggCount", 0)) + "</b></html>");
			GetGlueTab.total.setText(MSG.getString("GetGlueTab.totalCheckIns") + ": " + UI.reservedNode.getInt("ggTotalCount", 0));
			// A failure while saving stickers comes after ok is set, so the check-in still reports
			// success even though the error is shown.
			if (UI.node.getBoolean("GetGlueSaveStickers", true)) saveStickers(stickers);
		} catch (Exception e)
		{
			e.printStackTrace();
			if (!auto) JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
		}
		if (!auto)
		{
			GetGlueTab.trackCheckIn(title, ok ? "ok" : "failed", stickers);
			// Queued on the Swing event thread, since this method may run on another thread.
			javax.swing.SwingUtilities.invokeLater(GetGlueTab::refreshOldModel);
			if (ok) new CustomDialogGetGlue(new JFrame(), MSG.getString("GetGlueManager.checkInOK") + (stickers.isEmpty() ? "" : " " + MSG.getString("GetGlueManager.ulockedSticker")), stickers);
		}
		return new CheckInResult(ok, stickers);
	}

	/**
	 * GetGlue object id: the category, then for a series the GetGlue name of its options (or the
	 * one built from its title), otherwise the lower-case title with "_" for spaces.
	 */
	static String objectId(String category, String title)
	{
		if (category.equals("tv_shows")) return category + "/" + SeriesUtilities.getGlueName(title);
		// For example, the category movies and the title " The Big  Bang Theory " give
		// movies/the_big_bang_theory.
		return category + "/" + title.trim().toLowerCase().replaceAll("\\s+", "_");
	}

	/** Starts a new 24 hours allowance when the last one is over. */
	public static void checkDate()
	{
		long now = System.currentTimeMillis();
		// startDate defaults to 0, so the first call always opens a window; each window starts at
		// its reset time, not at midnight.
		if (now - UI.reservedNode.getLong("startDate", 0) >= DAY)
		{
			UI.reservedNode.putInt("ggCount", 0);
			UI.reservedNode.putLong("startDate", now);
		}
	}

	/**
	 * OAuth: gets a request token, lets the user authorize it in the browser and trades the
	 * verifier code for the access token, kept in GGtoken and GGsecret.
	 */
	public static void authorizeApp() throws Exception
	{
		// The request-token step signs with no token, so the signing key is the encoded consumer
		// secret followed by "&".
		Map<String, String> request = form(get(sign(OAUTH + "request_token", new HashMap<String, String>(), "", "")));
		BrowserLauncher.openURL("http://getglue.com/oauth/authorize?oauth_token=" + request.get("oauth_token"));
		String verifier = JOptionPane.showInputDialog(MSG.getString("GetGlueTab.authorizeBtn"));
		// Cancel or a blank code returns early and leaves the stored credentials unchanged.
		if (verifier == null || verifier.trim().equals("")) return;
		Map<String, String> params = new HashMap<String, String>();
		params.put("oauth_verifier", verifier.trim());
		// The verifier is signed with the request token and its secret.
		Map<String, String> access = form(get(sign(OAUTH + "access_token", params, request.get("oauth_token"), request.get("oauth_token_secret"))));
		UI.node.put("GGtoken", access.get("oauth_token"));
		UI.node.put("GGsecret", access.get("oauth_token_secret"));
		if (access.get("glue_userId") != null) UI.node.put("GetGlueUser", access.get("glue_userId"));
	}

	public static void clearCredentials()
	{
		// With GGtoken empty, doCheckIn refuses until authorizeApp runs again.
		UI.node.put("GGtoken", "");
		UI.node.put("GGsecret", "");
	}

	public static void openCalendar()
	{
		BrowserLauncher.openURL("http://getglue.com/stickers/calendar");
	}

	/** Shows the stickers the user has unlocked. */
	public static void getStickers(String user) throws Exception
	{
		Map<String, String> params = new HashMap<String, String>();
		params.put("userId", user);
		new CustomDialogGetGlue(new JFrame(), user, parseStickers(call("user/stickers", params)));
	}

	public static Sticker loadStickerFromFile(File f) throws Exception
	{
		FileInputStream fin = new FileInputStream(f);
		try
		{
			ObjectInputStream in = new ObjectInputStream(fin);
			return (Sticker) in.readObject();
		} finally
		{
			// Closing in finally also runs after a failed read or a failed cast to Sticker.
			fin.close();
		}
	}

	static void saveStickers(ArrayList<Sticker> stickers) throws Exception
	{
		File dir = new File(UI.programFolder + "GetGlue Stickers" + "/" + "dat");
		dir.mkdirs();
		for (Sticker s : stickers)
		{
			// The file name is the key with / turned into _, so key a/b becomes a_b.dat; saving a
			// sticker again under the same key overwrites its file.
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(dir, s.getKey().replace("/", "_") + ".dat")));
			try
			{
				out.writeObject(s);
			} finally
			{
				out.close();
			}
		}
	}

	static ArrayList<Sticker> parseStickers(Document doc)
	{
		ArrayList<Sticker> stickers = new ArrayList<Sticker>();
		// Takes sticker elements at any depth, in document order.
		NodeList nl = doc.getElementsByTagName("sticker");
		for (int i = 0; i < nl.getLength(); i++)
		{
			Element e = (Element) nl.item(i);
			stickers.add(new Sticker(child(e, "key"), child(e, "title"), child(e, "description"), child(e, "image")));
		}
		return stickers;
	}

	static String child(Element e, String name)
	{
		NodeList nl = e.getElementsByTagName(name);
		// Uses the first descendant of that name, trimmed; a missing child gives an empty string.
		return nl.getLength() == 0 ? "" : nl.item(0).getTextContent().trim();
	}

	/** Signed API call with the stored access token; an &lt;error&gt; answer throws. */
	static Document call(String method, Map<String, String> params) throws Exception
	{
		// Signs with the stored token and secret; when GGtoken is empty, no oauth_token parameter
		// is added.
		InputStream in = new URL(sign(API + method, params, UI.node.get("GGtoken", ""), UI.node.get("GGsecret", ""))).openStream();
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// External entities and external DTDs are not loaded, so parsing uses only the answer
			// body.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbf.setExpandEntityReferences(false);
			Document doc = dbf.newDocumentBuilder().parse(in);
			NodeList err = doc.getElementsByTagName("error");
			// The error text becomes the exception message that doCheckIn shows.
			if (err.getLength() != 0) throw new Exception(err.item(0).getTextContent().trim());
			return doc;
		} finally
		{
			in.close();
		}
	}

	static String get(String url) throws Exception
	{
		InputStream in = new URL(url).openStream();
		try
		{
			// The whole body is returned as one string for form() to split.
			return IOUtils.toString(in, "UTF-8");
		} finally
		{
			in.close();
		}
	}

	static Map<String, String> form(String body) throws Exception
	{
		Map<String, String> map = new HashMap<String, String>();
		for (String pair : body.trim().split("&"))
		{
			int eq = pair.indexOf('=');
			// Pairs without a name or without = are skipped; values are URL-decoded, and a
			// repeated name keeps its last value.
			if (eq > 0) map.put(pair.substring(0, eq), java.net.URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return map;
	}

	/** Returns the GET url with its parameters and the OAuth 1.0a HMAC-SHA1 signature. */
	static String sign(String url, Map<String, String> params, String token, String secret) throws Exception
	{
		// The TreeMap keeps the parameters sorted by name, the order the signature base string
		// needs; the same query is then sent, so both sides sign identical text.
		TreeMap<String, String> all = new TreeMap<String, String>(params);
		all.put("oauth_consumer_key", CONSUMER_KEY);
		// The nonce is a random UUID without dashes, 32 hex characters.
		all.put("oauth_nonce", UUID.randomUUID().toString().replace("-", ""));
		all.put("oauth_signature_method", "HMAC-SHA1");
		// OAuth timestamps are whole seconds.
		all.put("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000));
		all.put("oauth_version", "1.0");
		if (token.length() != 0) all.put("oauth_token", token);
		StringBuilder query = new StringBuilder();
		for (Map.Entry<String, String> e : all.entrySet())
		{
			if (query.length() != 0) query.append('&');
			query.append(enc(e.getKey())).append('=').append(enc(e.getValue()));
		}
		String base = "GET&" + enc(url) + "&" + enc(query.toString());
		Mac mac = Mac.getInstance("HmacSHA1");
		// The key is the encoded consumer secret, &, and the encoded token secret; with no token
		// secret it ends in &.
		mac.init(new SecretKeySpec((enc(CONSUMER_SECRET) + "&" + enc(secret)).getBytes("UTF-8"), "HmacSHA1"));
		// The Base64 signature is encoded as well, since it may contain +, / and =.
		return url + "?" + query + "&oauth_signature=" + enc(Base64.encodeBase64String(mac.doFinal(base.getBytes("UTF-8"))));
	}

	static String enc(String s) throws Exception
	{
		// Turns form encoding into the percent-encoding OAuth signs: a space becomes %20, *
		// becomes %2A and ~ stays literal, so "a b*~" gives "a%20b%2A~".
		return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}
}
