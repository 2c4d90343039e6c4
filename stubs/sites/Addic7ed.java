// Stand-in for www.addic7ed.com, its show, season and episode pages and subtitle texts (A1 to A5), answering only what the program asks, computed from the data set.
package sites;

public class Addic7ed implements Sites.Site {

	public void serve(Request q, Response r) throws Exception {
	}
}
