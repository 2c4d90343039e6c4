package zendetia.series.subtitles;

/**
 * One row of the Subtitle Manager: a subtitle and the video paired with it. Dates are shown as
 * "dd MMM yyyy  HH:mm"; empty strings mean no subtitle or no video.
 */
public class SubDate {
	String subtitle = "";
	String subPath = "";
	String date = "";
	String video = "";
	String videoPath = "";
	String videoDate = "";
	long videoDimension;

	public String getSubtitle() {
		return subtitle;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public String getSubPath() {
		return subPath;
	}

	public void setSubPath(String subPath) {
		this.subPath = subPath;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getVideo() {
		return video;
	}

	public void setVideo(String video) {
		this.video = video;
	}

	public String getVideoPath() {
		return videoPath;
	}

	public void setVideoPath(String videoPath) {
		this.videoPath = videoPath;
	}

	public String getVideoDate() {
		return videoDate;
	}

	public void setVideoDate(String videoDate) {
		this.videoDate = videoDate;
	}

	public long getVideoDimension() {
		return videoDimension;
	}

	public void setVideoDimension(long videoDimension) {
		this.videoDimension = videoDimension;
	}
}
