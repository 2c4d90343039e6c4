/*
 * Holds one check-in row's date, series, type and status as strings, each starting empty.
 */
package zendetia.series.getglue;

/**
 * A scheduled check-in row of the CheckIns table.
 */
public class CheckIn
{
	/**
	 * The empty defaults mean an unset field reads as "" rather than null.
	 */
	private String date = "";
	private String series = "";
	private String type = "";
	private String status = "";

	public String getDate()
	{
		return date;
	}

	public void setDate(String date)
	{
		this.date = date;
	}

	public String getSeries()
	{
		return series;
	}

	public void setSeries(String series)
	{
		this.series = series;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public void setStatus(String status)
	{
		this.status = status;
	}
}
