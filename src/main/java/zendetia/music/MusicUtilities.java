package zendetia.music;

/**
 * Utilities class for the Music application
 */
public class MusicUtilities {

	/**
	 * transform a duration value of a track from a String (expressed in seconds) to a M:SS String
	 * 
	 * @param seconds the duration in seconds
	 * @return the track duration in the format M:SS, or "N/A" if it cannot be parsed
	 */
	public static String gettrackDuration(String seconds){

		// This is returned when parsing fails, including for null or non-numeric input.
		String duration = "N/A";

		try{
			// For example, "125" gives "2:05". Minutes never wrap into hours, so 3725 gives
			// "62:05".
			int secon = Integer.parseInt(seconds);
			int min = secon/60;
			int sec = secon%60;
			String secs = sec+"";
			if(sec<10)
				secs = "0"+sec;

			duration = min+":"+secs;
		}catch(Exception e){}
		return duration;
	}

}
