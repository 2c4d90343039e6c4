/*
 * Carries four strings for one game entry through getters and setters; nothing parses or checks
 * them, so release_date stays the text it was given.
 */
package zendetia.games;

/**
 * One entry of the release calendar.
 */
public class Videogame {
	private String title, platform, image, release_date;

	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getPlatform() {
		return platform;
	}
	public void setPlatform(String platform) {
		this.platform = platform;
	}
	public String getImage() {
		return image;
	}
	public void setImage(String image) {
		this.image = image;
	}
	public String getRelease_date() {
		return release_date;
	}
	public void setRelease_date(String release_date) {
		this.release_date = release_date;
	}
}
