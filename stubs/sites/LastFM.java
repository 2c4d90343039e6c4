// Stand-in for ws.audioscrobbler.com, the Last.fm API, and the pictures it names (L1 to L5), answering only what the program asks, computed from the data set.
package sites;

public class LastFM implements Sites.Site {

	public void serve(Request q, Response r) throws Exception {
	}
}
