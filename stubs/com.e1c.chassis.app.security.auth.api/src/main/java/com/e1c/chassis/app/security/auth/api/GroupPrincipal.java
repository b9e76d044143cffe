// Stand-in for the authentication API's group principal.
package com.e1c.chassis.app.security.auth.api;

import java.security.Principal;
import java.util.Objects;

/**
 * A group that a login put into the subject.
 */
public class GroupPrincipal implements Principal {

	private final String name;

	public GroupPrincipal(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || obj.getClass() != getClass()) {
			return false;
		}
		return Objects.equals(name, ((GroupPrincipal) obj).name);
	}

	@Override
	public int hashCode() {
		return Objects.hash(getClass().getName(), name);
	}

	@Override
	public String toString() {
		return "GroupPrincipal[" + name + "]";
	}

}
