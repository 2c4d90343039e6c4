/*
 * Holds one series as a serializable value object, with plain getters and setters. Its string
 * fields start as "" and the new marker starts false, so a fresh instance returns no null from its
 * getters until a setter stores one.
 */
package zendetia.series.objects;

import java.io.Serializable;

/**
 * A TV series as listed by Itasa, TVRage or the database: name, id, year, status, new marker and
 * last/next episodes.
 */
public class Series implements Serializable
{

	/**
	 * A fixed serial version keeps instances written by Java serialization readable after
	 * compatible changes to the class.
	 */
	private static final long serialVersionUID = 1L;

	private String name = "";
	private String id = "";
	private String year = "";
	private String status = "";
	private boolean is_new;
	private String nextEpisode = "";
	private String lastEpisode = "";

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getYear() { return year; }
	public void setYear(String year) { this.year = year; }
	public String getStatus() { return status; }
	public void setStatus(String status) { this.status = status; }
	public boolean isIs_new() { return is_new; }
	public void setIs_new(boolean is_new) { this.is_new = is_new; }
	public String getNextEpisode() { return nextEpisode; }
	public void setNextEpisode(String nextEpisode) { this.nextEpisode = nextEpisode; }
	public String getLastEpisode() { return lastEpisode; }
	public void setLastEpisode(String lastEpisode) { this.lastEpisode = lastEpisode; }

}
