// Stand-in for the authentication configuration's group file entry.
package com.e1c.chassis.app.security.auth.config.store.groups;

import java.util.ArrayList;
import java.util.List;

/**
 * A group and its members.
 */
public class Group {

	private String name;
	private List<GroupUser> users = new ArrayList<>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<GroupUser> getUsers() {
		return users;
	}

	public void setUsers(List<GroupUser> users) {
		this.users = users;
	}

}
