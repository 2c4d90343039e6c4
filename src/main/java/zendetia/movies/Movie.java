/*
 * Holds one movie's details as plain strings plus lists of cast, producers and companies, filled
 * through setters and read through getters. MovieAdding reads the id, name, release date, original
 * name, director and genre list to write the Movies row, and the name and release date to build
 * the "Title (Year)" tree label.
 */
package zendetia.movies;

import java.util.ArrayList;

/**
 * A movie as read from TMDb. Every field defaults to "" or an empty list.
 */
public class Movie {
	/**
	 * Left as "" when loading fails; MovieAdding treats an empty id as an error and adds nothing.
	 */
	private String id = "";
	private String name = "";
	private String original_name = "";
	private String overview = "";
	private String rating = "";
	private String runtime = "";
	private String homepage = "";
	/**
	 * Only the first four characters reach the tree label: "1979-05-25" gives "Title (1979)",
	 * while "", null or anything shorter gives "Title ()".
	 */
	private String release_date = "";
	private String tagline = "";
	private String imdb_id = "";
	private String poster = "";
	private String wallpaper = "";
	private String director = "";
	/**
	 * One string, written as a single column of the Movies row when the movie is added.
	 */
	private String genre_list = "";
	private String main_genre = "";
	/**
	 * The getters hand out these lists themselves, not copies, so adding to a returned list
	 * changes the movie.
	 */
	private ArrayList<Person> cast = new ArrayList<Person>();
	private ArrayList<Person> producers = new ArrayList<Person>();
	private ArrayList<Company> companies = new ArrayList<Company>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getOriginal_name() {
		return original_name;
	}

	public void setOriginal_name(String original_name) {
		this.original_name = original_name;
	}

	public String getOverview() {
		return overview;
	}

	public void setOverview(String overview) {
		this.overview = overview;
	}

	public String getRating() {
		return rating;
	}

	public void setRating(String rating) {
		this.rating = rating;
	}

	public String getRuntime() {
		return runtime;
	}

	public void setRuntime(String runtime) {
		this.runtime = runtime;
	}

	public String getHomepage() {
		return homepage;
	}

	public void setHomepage(String homepage) {
		this.homepage = homepage;
	}

	public String getRelease_date() {
		return release_date;
	}

	public void setRelease_date(String release_date) {
		this.release_date = release_date;
	}

	public String getTagline() {
		return tagline;
	}

	public void setTagline(String tagline) {
		this.tagline = tagline;
	}

	public String getImdb_id() {
		return imdb_id;
	}

	public void setImdb_id(String imdb_id) {
		this.imdb_id = imdb_id;
	}

	public String getPoster() {
		return poster;
	}

	public void setPoster(String poster) {
		this.poster = poster;
	}

	public String getWallpaper() {
		return wallpaper;
	}

	public void setWallpaper(String wallpaper) {
		this.wallpaper = wallpaper;
	}

	public String getDirector() {
		return director;
	}

	public void setDirector(String director) {
		this.director = director;
	}

	public String getGenre_list() {
		return genre_list;
	}

	public void setGenre_list(String genre_list) {
		this.genre_list = genre_list;
	}

	public void setMain_genre(String main_genre) {
		this.main_genre = main_genre;
	}

	public ArrayList<Person> getCast() {
		return cast;
	}

	/**
	 * Keeps the given list itself; passing null replaces the empty default, and later getCast
	 * calls then return null.
	 */
	public void setCast(ArrayList<Person> cast) {
		this.cast = cast;
	}

	public ArrayList<Person> getProducers() {
		return producers;
	}

	public void setProducers(ArrayList<Person> producers) {
		this.producers = producers;
	}

	public ArrayList<Company> getCompanies() {
		return companies;
	}

	public void setCompanies(ArrayList<Company> companies) {
		this.companies = companies;
	}
}
