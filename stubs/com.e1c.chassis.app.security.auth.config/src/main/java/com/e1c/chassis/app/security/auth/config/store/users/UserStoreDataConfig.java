// Stand-in for the authentication configuration's user file content.
package com.e1c.chassis.app.security.auth.config.store.users;

import java.util.ArrayList;
import java.util.List;

/**
 * Content of a YAML user file: {@code users: [{name: alice, credential: secret}]}.
 */
public class UserStoreDataConfig {

	private List<User> users = new ArrayList<>();

	public List<User> getUsers() {
		return users;
	}

	public void setUsers(List<User> users) {
		this.users = users;
	}

}
