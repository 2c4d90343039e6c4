// Stand-in for the project's own site project-site.example: the change log and the manual,
// both made from data/changelog.txt and data/manual.txt.
package sites;

import java.util.Map;

public class ProjectSite implements Sites.Site {

	public void serve(Request q, Response r) throws Exception {
		if (q.path.equals("/changelog.xml")) {
			StringBuilder xml = new StringBuilder("<changelog>");
			String version = null;
			for (Map<String, String> row : Data.table("changelog")) {
				if (!row.get("version").equals(version)) {
					xml.append(version == null ? "" : "</version>").append("<version id=\"").append(row.get("version")).append("\">");
					version = row.get("version");
				}
				xml.append("<item type=\"").append(row.get("type")).append("\"><descr lang=\"EN\">").append(Data.x(row.get("EN")))
						.append("</descr><descr lang=\"IT\">").append(Data.x(row.get("IT"))).append("</descr></item>");
			}
			r.xml(xml.append(version == null ? "" : "</version>").append("</changelog>").toString());
		} else if (q.path.matches("/guide/guide_(EN|IT)\\.html")) {
			String lang = q.path.substring(13, 15);
			StringBuilder html = new StringBuilder("<html><body><h3>ZendeTia</h3><ul>");
			for (Map<String, String> page : Data.table("manual"))
				html.append("<li><a href=\"").append(lang).append("/").append(page.get("page")).append(".html\">")
						.append(Data.x(page.get(lang + " title"))).append("</a></li>");
			r.html(html.append("</ul></body></html>").toString());
		} else if (q.path.matches("/guide/(EN|IT)/[a-z]+\\.html")) {
			String lang = q.path.substring(7, 9);
			Map<String, String> page = Data.find("manual", "page", q.path.substring(10, q.path.length() - 5));
			if (page == null)
				return;
			StringBuilder html = new StringBuilder("<html><body><h2>" + Data.x(page.get(lang + " title")) + "</h2><p>"
					+ Data.x(page.get(lang + " text")) + "</p><p>");
			for (Map<String, String> other : Data.table("manual"))
				if (other != page)
					html.append("<a href=\"").append(other.get("page")).append(".html\">").append(Data.x(other.get(lang + " title")))
							.append("</a> ");
			r.html(html.append("</p></body></html>").toString());
		}
	}
}
