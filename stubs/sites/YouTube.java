// Stand-in for www.youtube.com: watch pages and the video files they name (Y1, Y2), answering only what the program asks, computed from the data set.
package sites;

public class YouTube implements Sites.Site {

	public void serve(Request q, Response r) throws Exception {
	}
}
