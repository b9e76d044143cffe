// Stand-in for the authentication configuration's group member entry.
package com.e1c.chassis.app.security.auth.config.store.groups;

/**
 * A member of a group.
 */
public class GroupUser {

	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

}
