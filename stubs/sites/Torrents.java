// Stand-in for the torrent sites eztv.it, www.ezrss.it, showrss.karmorra.info, isohunt.com, fenopy.se and extratorrent.com, and the .torrent files they link (E1, E2, K1, K2, H1, FN1, X1, TF1), answering only what the program asks, computed from the data set.
package sites;

public class Torrents implements Sites.Site {

	public void serve(Request q, Response r) throws Exception {
	}
}
