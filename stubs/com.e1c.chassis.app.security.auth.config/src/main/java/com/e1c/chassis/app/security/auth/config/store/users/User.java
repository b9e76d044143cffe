// Stand-in for the authentication configuration's user file entry.
package com.e1c.chassis.app.security.auth.config.store.users;

/**
 * A user and its credential, which may be null.
 */
public class User {

	private String name;
	private String credential;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCredential() {
		return credential;
	}

	public void setCredential(String credential) {
		this.credential = credential;
	}

}
