// Stand-in for api.getglue.com and getglue.com, a plain stand-in of a sign-in and check-in service, answering
// only what the program asks, computed from the data set and the request: OAuth 1.0a request and access tokens (every
// request's HMAC-SHA1 signature checked against the consumer of -Dgetglue.key and -Dgetglue.secret, both "" by default),
// the authorize page showing the verifier of a request token for a user of data/glueusers.txt, check-ins that unlock
// the stickers of data/stickers.txt (kept per user in memory), a user's stickers, and the sticker pictures, drawn on request.
package sites;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class GetGlue implements Sites.Site {

	/** Request token → its secret; access token → its secret and user. */
	private final Map<String, String> requests = new HashMap<String, String>();
	private final Map<String, String[]> access = new HashMap<String, String[]>();
	/** Per user: the objects checked in to, and the keys of the stickers unlocked, in order. */
	private final Map<String, List<String>> checkins = new HashMap<String, List<String>>();
	private final Map<String, List<String>> stickers = new HashMap<String, List<String>>();
	private final Set<String> nonces = new HashSet<String>();

	public synchronized void serve(Request q, Response r) throws Exception {
		if (q.host.equals("getglue.com")) {
			Map<String, String> sticker = q.path.matches("/images/stickers/\\w+\\.png") ? Data.find("stickers", "key", q.path.substring(17, q.path.length() - 4)) : null;
			if (q.path.equals("/oauth/authorize"))
				authorize(q, r);
			else if (sticker != null)
				r.bytes("image/png", Data.picture(sticker.get("title"), 100, 100, q.path));
			return;
		}
		boolean oauth = q.path.startsWith("/oauth/");
		if (!oauth && !q.path.startsWith("/v2/user/"))
			return;
		String token = q.param("oauth_token"), secret = null;
		if (q.path.equals("/oauth/access_token"))
			secret = requests.get(token);
		else if (!oauth && access.containsKey(token))
			secret = access.get(token)[0];
		String problem = !q.param("oauth_consumer_key").equals(System.getProperty("getglue.key", "")) ? "consumer_key_unknown"
				: !q.param("oauth_signature_method").equals("HMAC-SHA1") ? "signature_method_rejected"
				: !q.path.equals("/oauth/request_token") && secret == null ? "token_rejected"
				: !nonces.add(q.param("oauth_timestamp") + q.param("oauth_nonce")) ? "nonce_used"
				: !q.param("oauth_signature").equals(signature(q, secret == null ? "" : secret)) ? "signature_invalid" : null;
		if (oauth) {
			String user = q.path.equals("/oauth/access_token") && problem == null ? verifiedUser(token, q.param("oauth_verifier")) : "";
			if (problem == null && user == null)
				problem = "verifier_invalid";
			if (problem != null) {
				r.text("text/plain", "oauth_problem=" + problem);
				r.status = 401;
			} else if (q.path.equals("/oauth/request_token") || q.path.equals("/oauth/access_token")) {
				String[] issued = { UUID.randomUUID().toString().replace("-", ""), UUID.randomUUID().toString().replace("-", "") };
				if (user.isEmpty())
					requests.put(issued[0], issued[1]);
				else {
					requests.remove(token);
					access.put(issued[0], new String[] { issued[1], user });
				}
				r.text("text/plain", "oauth_token=" + issued[0] + "&oauth_token_secret=" + issued[1]
						+ (user.isEmpty() ? "&oauth_callback_confirmed=true" : "&glue_userId=" + user));
			}
			return;
		}
		if (problem != null) {
			r.xml("<response><error>" + (problem.equals("token_rejected") ? "Unknown access token" : "OAuth: " + problem) + "</error></response>");
			return;
		}
		String user = access.get(token)[1];
		if (q.path.equals("/v2/user/addCheckin")) {
			String object = q.param("objectId").toLowerCase();
			if (!object.matches("[^/]+/.+")) {
				r.xml("<response><error>Unknown object: " + Data.x(object) + "</error></response>");
				return;
			}
			list(checkins, user).add(object);
			StringBuilder unlocked = new StringBuilder();
			for (Map<String, String> s : Data.table("stickers")) {
				int count = 0;
				for (String o : list(checkins, user))
					if (o.equals(s.get("unlock")) || o.startsWith(s.get("unlock") + "/"))
						count++;
				if (count >= Integer.parseInt(s.get("checkins")) && !list(stickers, user).contains(s.get("key"))) {
					list(stickers, user).add(s.get("key"));
					unlocked.append(sticker(s));
				}
			}
			r.xml("<response><checkin><user>" + user + "</user><objectId>" + Data.x(object) + "</objectId><app>" + Data.x(q.param("app"))
					+ "</app><comment>" + Data.x(q.param("comment")) + "</comment><count>" + list(checkins, user).size()
					+ "</count><stickers>" + unlocked + "</stickers></checkin></response>");
		} else if (q.path.equals("/v2/user/stickers")) {
			if (Data.find("glueusers", "user", q.param("userId")) == null) {
				r.xml("<response><error>Unknown user: " + Data.x(q.param("userId")) + "</error></response>");
				return;
			}
			StringBuilder xml = new StringBuilder();
			for (String key : list(stickers, Data.find("glueusers", "user", q.param("userId")).get("user")))
				xml.append(sticker(Data.find("stickers", "key", key)));
			r.xml("<response><user>" + q.param("userId") + "</user><stickers>" + xml + "</stickers></response>");
		}
	}

	/** The sign-in page of the user asked (the first of the table by default) that shows the verifier of a request token. */
	void authorize(Request q, Response r) throws Exception {
		String token = q.param("oauth_token");
		Map<String, String> user = q.param("user").isEmpty() ? Data.table("glueusers").get(0) : Data.find("glueusers", "user", q.param("user"));
		if (!requests.containsKey(token) || user == null) {
			r.html("<html><head><title>GetGlue</title></head><body><p>This request token is unknown or was used already.</p></body></html>");
			r.status = 404;
			return;
		}
		StringBuilder others = new StringBuilder();
		for (Map<String, String> u : Data.table("glueusers"))
			if (u != user)
				others.append(" <a href=\"/oauth/authorize?oauth_token=").append(token).append("&amp;user=").append(u.get("user")).append("\">")
						.append(Data.x(u.get("name"))).append("</a>");
		r.html("<html><head><title>GetGlue: authorize the application</title></head><body><p>Signed in as <b>" + Data.x(user.get("name"))
				+ "</b> (" + user.get("user") + "). Not you? Sign in as" + others + ".</p><p>The application asks to check in for you."
				+ " Type this verifier in it:</p><p id=\"verifier\"><b>" + verifier(token, user.get("user")) + "</b></p></body></html>");
	}

	/** The user that the verifier of a request token was shown to, or null. */
	static String verifiedUser(String token, String verifier) throws Exception {
		for (Map<String, String> u : Data.table("glueusers"))
			if (verifier(token, u.get("user")).equals(verifier))
				return u.get("user");
		return null;
	}

	/** Eight hex digits of the SHA-1 of the request token and the user. */
	static String verifier(String token, String user) throws Exception {
		byte[] d = MessageDigest.getInstance("SHA-1").digest((token + " " + user).getBytes("UTF-8"));
		return String.format("%02x%02x%02x%02x", d[0], d[1], d[2], d[3]);
	}

	/** The OAuth 1.0a HMAC-SHA1 signature of the request: its method, URL and sorted parameters, keyed by the secrets. */
	static String signature(Request q, String tokenSecret) throws Exception {
		TreeMap<String, String> sorted = new TreeMap<String, String>();
		for (Map.Entry<String, String> p : q.params.entrySet())
			if (!p.getKey().equals("oauth_signature"))
				sorted.put(enc(p.getKey()), enc(p.getValue()));
		StringBuilder params = new StringBuilder();
		for (Map.Entry<String, String> p : sorted.entrySet())
			params.append(params.length() == 0 ? "" : "&").append(p.getKey()).append('=').append(p.getValue());
		String base = q.method + "&" + enc((q.https ? "https://" : "http://") + q.host + q.path) + "&" + enc(params.toString());
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec((enc(System.getProperty("getglue.secret", "")) + "&" + enc(tokenSecret)).getBytes("UTF-8"), "HmacSHA1"));
		return Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes("UTF-8")));
	}

	/** RFC 3986 percent-encoding. */
	static String enc(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}

	static List<String> list(Map<String, List<String>> map, String user) {
		if (!map.containsKey(user))
			map.put(user, new ArrayList<String>());
		return map.get(user);
	}

	static String sticker(Map<String, String> s) {
		return "<sticker><key>" + s.get("key") + "</key><title>" + Data.x(s.get("title")) + "</title><description>" + Data.x(s.get("description"))
				+ "</description><image>http://getglue.com/images/stickers/" + s.get("key") + ".png</image></sticker>";
	}
}
