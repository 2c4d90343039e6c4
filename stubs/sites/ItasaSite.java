// Stand-in for the ItaSA site www.italiansubs.net: login, forum, subtitle folders and files, MyItasa, translation status, folder icons (W1 to W13), answering only what the program asks, computed from the data set.
package sites;

public class ItasaSite implements Sites.Site {

	public void serve(Request q, Response r) throws Exception {
	}
}
