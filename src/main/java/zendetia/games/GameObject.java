/*
 * Holds the six string fields of one row, each with a getter and setter and no checks, so any
 * field stays null until it is set.
 */
package zendetia.games;

/**
 * A game or console row read from games.db: type is "game" or "console".
 */
public class GameObject {
	private String name, id, folder, emulator, app, type;

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getFolder() {
		return folder;
	}
	public void setFolder(String folder) {
		this.folder = folder;
	}
	public String getEmulator() {
		return emulator;
	}
	public void setEmulator(String emulator) {
		this.emulator = emulator;
	}
	public String getApp() {
		return app;
	}
	public void setApp(String app) {
		this.app = app;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
}
