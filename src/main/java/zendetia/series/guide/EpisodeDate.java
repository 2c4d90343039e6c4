/*
 * Mutable serializable bean for one guide entry whose text fields are set and read through plain
 * accessors, while compareTo orders entries by parsedDate alone, so the string date plays no part
 * in sorting.
 */
package zendetia.series.guide;

import java.io.Serializable;
import java.util.Date;

/**
 * A guide entry: series, next episode and its air date, last aired episode and status. Entries
 * sort by air date, undated ones last.
 */
public class EpisodeDate implements Serializable, Comparable<EpisodeDate>
{

	private static final long serialVersionUID = 1L;

	/**
	 * Text fields start as empty strings, so their getters return "" rather than null unless a
	 * setter is given null.
	 */
	private String serial_name = "";
	private String episode_name = "";
	private String lastAired = "";
	private String status = "";
	private String original_date = "";
	private Date parsedDate;
	private boolean update;
	private boolean ok;

	public String getSerial_name() { return serial_name; }
	public void setSerial_name(String serial_name) { this.serial_name = serial_name; }
	public String getEpisode_name() { return episode_name; }
	public void setEpisode_name(String episode_name) { this.episode_name = episode_name; }
	public String getLastAired() { return lastAired; }
	public void setLastAired(String lastAired) { this.lastAired = lastAired; }
	public String getStatus() { return status; }
	public void setStatus(String status) { this.status = status; }
	public String getOriginal_date() { return original_date; }
	public void setOriginal_date(String original_date) { this.original_date = original_date; }
	public Date getParsedDate() { return parsedDate; }
	public void setParsedDate(Date parsedDate) { this.parsedDate = parsedDate; }
	public boolean isUpdate() { return update; }
	public void setUpdate(boolean update) { this.update = update; }
	public boolean isOk() { return ok; }
	public void setOk(boolean ok) { this.ok = ok; }

	@Override
	public int compareTo(EpisodeDate o)
	{
		// An undated entry ranks after every dated one and ties with another undated one; sorting
		// [undated, 3 March, 1 January] gives 1 January, 3 March, undated.
		if (parsedDate == null) return o.getParsedDate() == null ? 0 : 1;
		if (o.getParsedDate() == null) return -1;
		return parsedDate.compareTo(o.getParsedDate());
	}

}
