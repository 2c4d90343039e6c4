// Stand-in for the remote web sites that ZendeTia reads (see README, "Stand-in sites"): one small
// server on 127.0.0.1, http on port 80 and https on 443, that reads each request leniently and hands
// it to the stand-in class of the site named by its Host header. Answers are computed from the data
// set under stubs/sites/data/ and from the request.
package sites;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Sites {

	/** What one site answers. */
	public interface Site {
		void serve(Request q, Response r) throws Exception;
	}

	static final Map<String, Site> SITES = new HashMap<String, Site>();
	static {
		SITES.put("project-site.example", new ProjectSite());
		SITES.put("www.w3.org", new W3C());
		SITES.put("api.italiansubs.net", new ItasaApi());
		SITES.put("www.italiansubs.net", new ItasaSite());
		SITES.put("feeds.feedburner.com", new Feeds());
		SITES.put("www.spoilertv.com", SITES.get("feeds.feedburner.com"));
		SITES.put("services.tvrage.com", new TVRage());
		SITES.put("thetvdb.com", new TheTVDB());
		SITES.put("www.thetvdb.com", SITES.get("thetvdb.com"));
		SITES.put("fanart.tv", new FanartTV());
		SITES.put("www.televisiontunes.com", new TelevisionTunes());
		SITES.put("subsfactory.it", new Subsfactory());
		SITES.put("www.subsfactory.it", SITES.get("subsfactory.it"));
		SITES.put("www.addic7ed.com", new Addic7ed());
		Site torrents = new Torrents(), tmdb = new TMDb();
		for (String host : new String[] { "eztv.it", "www.eztv.it", "www.ezrss.it", "showrss.karmorra.info", "isohunt.com", "fenopy.se", "extratorrent.com" })
			SITES.put(host, torrents);
		SITES.put("api.getglue.com", new GetGlue());
		SITES.put("getglue.com", SITES.get("api.getglue.com"));
		for (String host : new String[] { "api.themoviedb.org", "image.tmdb.org", "d3gtl9l2a4fn1j.cloudfront.net", "cf2.themoviedb.org" })
			SITES.put(host, tmdb);
		SITES.put("ws.audioscrobbler.com", new LastFM());
		SITES.put("www.youtube.com", new YouTube());
		SITES.put("api.giantbomb.com", new GiantBomb());
		SITES.put("www.eurogamer.net", new Eurogamer());
	}

	private static boolean started;
	private static final Set<String> stopped = new HashSet<String>();

	/** Starts the stand-in: java -cp target/classes sites.Sites [host that answers nothing]... */
	public static void main(String[] args) throws Exception {
		start(args);
		System.out.println("Stand-in sites on 127.0.0.1:80 and :443, data in " + Data.dir);
		Thread.currentThread().join();
	}

	/** Starts the server once in this JVM; the hosts given answer nothing, as a site that is down. */
	public static synchronized void start(String... down) throws Exception {
		stopped.clear();
		stopped.addAll(Arrays.asList(down));
		if (started)
			return;
		InetAddress lo = InetAddress.getByName("127.0.0.1");
		listen(new ServerSocket(80, 50, lo), false);
		KeyStore ks = KeyStore.getInstance("PKCS12");
		InputStream in = new FileInputStream(new File(Data.dir.getParentFile(), "sites.p12"));
		ks.load(in, "standin".toCharArray());
		in.close();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "standin".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		listen(ssl.getServerSocketFactory().createServerSocket(443, 50, lo), true);
		started = true;
	}

	private static void listen(final ServerSocket server, final boolean https) {
		Thread t = new Thread(new Runnable() {
			public void run() {
				while (true) {
					try {
						final Socket s = server.accept();
						new Thread(new Runnable() {
							public void run() {
								answer(s, https);
							}
						}).start();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}, "stand-in sites " + server.getLocalPort());
		t.setDaemon(true);
		t.start();
	}

	static void answer(Socket s, boolean https) {
		try {
			s.setSoTimeout(30000);
			InputStream in = new BufferedInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			Request q = Request.read(in, https);
			if (q != null) {
				Response r = new Response();
				Site site = SITES.get(q.host);
				if (stopped.contains(q.host)) {
					s.close();
					return;
				}
				try {
					if (site != null)
						site.serve(q, r);
					// A host with no site class, or a path its class leaves unanswered, gets an
					// empty 404. The exception is /, which gets a placeholder page naming the host
					// instead of anything the real site serves.
					if (r.status == 404 && q.path.equals("/"))
						r.html("<html><head><title>" + q.host + "</title></head><body><p>" + q.host
								+ " (stand-in)</p></body></html>");
				} catch (Exception e) {
					e.printStackTrace();
					r.status = 500;
					r.text("text/plain", String.valueOf(e));
				}
				System.out.println(r.status + " " + (https ? "https://" : "http://") + q.host + q.target);
				r.write(out, q.method.equals("HEAD"));
			}
			s.close();
		} catch (Exception e) {
			try {
				s.close();
			} catch (Exception e1) {
			}
		}
	}
}
