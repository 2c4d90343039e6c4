package zendetia.gui.objects;

/**
 * One entry of the change log: its type ("fix", "new" or "imp") and its text.
 */
public class Update {

	private String type;
	private String text;

	public Update(String type, String text) {
		this.type = type;
		this.text = text;
	}

	public String getType() {
		return type;
	}

	public String getText() {
		return text;
	}
}
