package zendetia.series.transcoder;

/**
 * This class represent a transcoding profile
 */
public class CoderProfile {
	
	String name = "";
	String command = "";
	String extension = "";
	String program = "";
	/**
	 * Starts true, so the four-argument constructor yields a default profile; only the
	 * five-argument constructor or setDefault_prof clears it.
	 */
	boolean default_prof = true;
	
	
	public boolean isDefault_prof() {
		return default_prof;
	}
	public void setDefault_prof(boolean default_prof) {
		this.default_prof = default_prof;
	}

	public String getExtension() {
		return extension;
	}
	public void setExtension(String extension) {
		this.extension = extension;
	}


	/**
	 * Constructor for the object
	 * @param name the name of the trancoding profile
	 * @param command the command behind the profile
	 * @param extension the file extension
	 * @param program the transcoding program
	 */
	public CoderProfile(String name, String command, String extension, String program){
		// Arguments are stored as given, so a null argument replaces the empty-string initial
		// value.
		this.name = name;
		this.command = command;
		this.extension = extension;
		this.program = program;
	}

	/**
	 * Constructor for the object
	 * @param name the name of the trancoding profile
	 * @param command the command behind the profile
	 * @param extension the file extension
	 * @param program the transcoding program
	 * @param def a boolean telling if it's a default profile or not
	 */
	public CoderProfile(String name, String command, String extension, String program, boolean def){
		// Same as the four-argument constructor, except the default flag comes from def instead of
		// staying true.
		this.name = name;
		this.command = command;
		this.extension = extension;
		this.program = program;
		this.default_prof = def;
	}
	
	/**
	 * get the name of the profile
	 * @return the name of the profile
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * set the name of the profile
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * get the command behind the profile
	 * @return the command behind the profile
	 */
	public String getCommand() {
		return command;
	}
	
	/**
	 * set the command behind the profile
	 * @param command the command to set behind the profile
	 */
	public void setCommand(String command) {
		this.command = command;
	}
	
	/**
	 * get the transcoding program
	 * @return the transcoding program
	 */
	public String getProgram() {
		return program;
	}
	
	/**
	 * set the transcoding program
	 * @param program the transcoding program to set
	 */
	public void setProgram(String program) {
		this.program = program;
	}
	
	


}
