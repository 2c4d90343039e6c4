// Stand-in for the feeds of feeds.feedburner.com and www.spoilertv.com (F1, F2, S1), answering only what the program asks, computed from the data set.
package sites;

public class Feeds implements Sites.Site {

	public void serve(Request q, Response r) throws Exception {
	}
}
