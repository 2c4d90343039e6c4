/*
 * Holds one person's name, picture, role, url and job as independent strings. Each starts as "",
 * so a field that was never set reads as empty rather than null.
 */
package zendetia.movies;

/**
 * A cast or crew member of a movie.
 */
public class Person {
	private String name = "";
	private String picture = "";
	private String role = "";
	private String url = "";
	private String job = "";

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPicture() {
		return picture;
	}

	public void setPicture(String picture) {
		this.picture = picture;
	}

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getJob() {
		return job;
	}

	public void setJob(String job) {
		this.job = job;
	}
}
