// Stand-in for the authentication configuration's base authenticator config.
package com.e1c.chassis.app.security.auth.config;

/**
 * A named authenticator.
 */
public abstract class AuthenticatorConfig {

	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[name=" + name + "]";
	}

}
