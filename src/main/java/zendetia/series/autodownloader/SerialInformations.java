/*
 * Holds the settings of one series as plain fields with matching getters and setters. There is no
 * other logic.
 */
package zendetia.series.autodownloader;

public class SerialInformations {
	/**
	 * Every field is package-private. Other classes in this package can read or write them
	 * directly, without the accessors. Strings start as null and flags start as false.
	 */
	String  provider;	
	String  torrent;
	String  id_serie;
	String  subsProvider;
	String  subfolder;
	String  filter;
	/**
	 * The three torr values are separate strings with their own accessors, and nothing links them
	 * to torrent.
	 */
	String  torr1;
	String  torr2;
	String  torr3;
	/**
	 * The three boolean flags are independent: nothing here requires any of them to be set, or
	 * only one.
	 */
	boolean hdyes;
	boolean ldyes;
	boolean webdlyes;
	String  serial_name;
	
	/**
	 * No setter checks, trims or copies its argument. Each getter returns exactly what was last
	 * set, or the default.
	 */
	public String getTorr1() {
		return torr1;
	}
	
	public void setTorr1(String torr1) {
		this.torr1 = torr1;
	}
	
	public String getTorr2() {
		return torr2;
	}
	
	public void setTorr2(String torr2) {
		this.torr2 = torr2;
	}
	
	public String getTorr3() {
		return torr3;
	}
	
	public void setTorr3(String torr3) {
		this.torr3 = torr3;
	}
	
	public String getFilter() {
		return filter;
	}
	
	public void setFilter(String filter) {
		this.filter = filter;
	}
	
	public String getProvider() {
		return provider;
	}
	
	public void setProvider(String provider) {
		this.provider = provider;
	}
	
	public String getTorrent() {
		return torrent;
	}
	
	public void setTorrent(String torrent) {
		this.torrent = torrent;
	}
	
	public String getId_serie() {
		return id_serie;
	}
	
	public void setId_serie(String idSerie) {
		id_serie = idSerie;
	}
	
	public String getSubsProvider() {
		return subsProvider;
	}
	
	public void setSubsProvider(String subsProvider) {
		this.subsProvider = subsProvider;
	}
	
	public String getSubfolder() {
		return subfolder;
	}
	
	public void setSubfolder(String subfolder) {
		this.subfolder = subfolder;
	}
	
	public boolean isHdyes() {
		return hdyes;
	}
	
	public void setHdyes(boolean hdyes) {
		this.hdyes = hdyes;
	}
	
	public boolean isLdyes() {
		return ldyes;
	}
	
	public void setLdyes(boolean ldyes) {
		this.ldyes = ldyes;
	}
	
	public String getSerial_name() {
		return serial_name;
	}
	
	public void setSerial_name(String serialName) {
		serial_name = serialName;
	}
	
	public boolean isWebdlyes() {
		return webdlyes;
	}
	
	public void setWebdlyes(boolean webdlyes) {
		this.webdlyes = webdlyes;
	}

}
