// Stand-in for the ItaSA REST API, https://api.italiansubs.net/api/rest/ (I1 to I10), answering only what the program asks, computed from the data set.
package sites;

public class ItasaApi implements Sites.Site {

	public void serve(Request q, Response r) throws Exception {
	}
}
