package zendetia.series.objects;

/**
 * Seeds and leechers of a torrent, with its episode code and its position in the result list.
 */
public class SeedLeech
{

	private int seeds;
	private int leechs;
	private String code = "";
	private int id;

	public int getSeeds() { return seeds; }
	public void setSeeds(int seeds) { this.seeds = seeds; }
	public int getLeechs() { return leechs; }
	public void setLeechs(int leechs) { this.leechs = leechs; }
	public String getCode() { return code; }
	public void setCode(String code) { this.code = code; }
	public int getId() { return id; }
	public void setId(int id) { this.id = id; }

}
