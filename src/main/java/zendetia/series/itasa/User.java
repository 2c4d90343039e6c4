package zendetia.series.itasa;

/**
 * An ItaSA account: credentials, plus the API authcode and MyItasa flag once logged in.
 */
public class User {
	final String username;
	final String password;
	final boolean myitasa;
	final String authcode;

	public User(String username, String password, boolean myitasa, String authcode) {
		this.username = username;
		this.password = password;
		this.myitasa = myitasa;
		this.authcode = authcode;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public boolean isMyitasa() {
		return myitasa;
	}

	public String getAuthcode() {
		return authcode;
	}
}
