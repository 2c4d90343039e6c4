package zendetia.games;

/**
 * A game found by GameDBParser, with the URL of its front cover.
 */
public class Game {
	private String cover_front;

	public void setCover_front(String cover_front) {
		this.cover_front = cover_front;
	}
}
