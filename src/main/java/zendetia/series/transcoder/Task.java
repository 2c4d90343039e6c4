/*
 * Holds one transcoding task's start time, file name, manual flag and OS process; filename starts
 * as "", and manual can be set but not read here.
 */
package zendetia.series.transcoder;

import java.util.Date;

/**
 * A transcoding task, running or queued
 */
public class Task {

	Date start_date;
	String filename = "";
	boolean manual;
	/**
	 * Null until setProcess is called.
	 */
	Process process;

	public Date getStart_date() {
		return start_date;
	}
	public void setStart_date(Date start_date) {
		this.start_date = start_date;
	}
	public String getFilename() {
		return filename;
	}
	public void setFilename(String filename) {
		this.filename = filename;
	}
	public void setManual(boolean manual) {
		this.manual = manual;
	}
	public Process getProcess() {
		return process;
	}
	public void setProcess(Process process) {
		this.process = process;
	}
}
