package zendetia.series.objects;

/**
 * A web site checked by CheckStatus: its name and root link.
 */
public class Site {

	private String name;
	private String link;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}
}
