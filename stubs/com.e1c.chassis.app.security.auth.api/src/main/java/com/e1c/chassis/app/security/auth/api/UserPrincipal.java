// Stand-in for the authentication API's user principal.
package com.e1c.chassis.app.security.auth.api;

import java.security.Principal;
import java.util.Objects;

/**
 * A user that a login put into the subject.
 */
public class UserPrincipal implements Principal {

	private final String name;

	public UserPrincipal(String name) {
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
		return Objects.equals(name, ((UserPrincipal) obj).name);
	}

	@Override
	public int hashCode() {
		return Objects.hash(getClass().getName(), name);
	}

	@Override
	public String toString() {
		return "UserPrincipal[" + name + "]";
	}

}
