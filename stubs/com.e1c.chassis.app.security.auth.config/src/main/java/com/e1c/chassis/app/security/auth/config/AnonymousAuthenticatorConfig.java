// Stand-in for the authentication configuration's anonymous authenticator config.
package com.e1c.chassis.app.security.auth.config;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets everyone in as one fixed user with fixed groups.
 */
public class AnonymousAuthenticatorConfig extends AuthenticatorConfig {

	private String user;
	private List<String> groups = new ArrayList<>();

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public List<String> getGroups() {
		return groups;
	}

	public void setGroups(List<String> groups) {
		this.groups = groups;
	}

}
