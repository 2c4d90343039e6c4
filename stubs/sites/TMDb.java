// Stand-in for api.themoviedb.org and its picture hosts image.tmdb.org, d3gtl9l2a4fn1j.cloudfront.net and cf2.themoviedb.org (M1 to M6), answering only what the program asks, computed from the data set.
package sites;

public class TMDb implements Sites.Site {

	public void serve(Request q, Response r) throws Exception {
	}
}
