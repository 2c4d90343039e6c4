package zendetia.music;

/**
 * An artist of the music tab; its row is kept in the Artist table of music.db.
 */
public class Artist {
}
