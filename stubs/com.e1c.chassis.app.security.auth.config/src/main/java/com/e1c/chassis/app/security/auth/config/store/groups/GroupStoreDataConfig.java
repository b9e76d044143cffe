// Stand-in for the authentication configuration's group file content.
package com.e1c.chassis.app.security.auth.config.store.groups;

import java.util.ArrayList;
import java.util.List;

/**
 * Content of a YAML group file: {@code groups: [{name: admins, users: [{name: alice}]}]}.
 */
public class GroupStoreDataConfig {

	private List<Group> groups = new ArrayList<>();

	public List<Group> getGroups() {
		return groups;
	}

	public void setGroups(List<Group> groups) {
		this.groups = groups;
	}

}
