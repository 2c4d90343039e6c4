// Stand-in for www.w3.org: the SVG DTD that the program's own OPML export names in its DOCTYPE;
// an empty DTD is enough for the parser that reads it.
package sites;

public class W3C implements Sites.Site {

	public void serve(Request q, Response r) {
		if (q.path.endsWith(".dtd"))
			r.text("application/xml-dtd", "<!-- stand-in DTD -->\n");
	}
}
