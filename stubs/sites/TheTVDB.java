// Stand-in for thetvdb.com and www.thetvdb.com, the TheTVDB XML API and its pictures (T1 to T5), answering only what the program asks, computed from the data set.
package sites;

public class TheTVDB implements Sites.Site {

	public void serve(Request q, Response r) throws Exception {
	}
}
