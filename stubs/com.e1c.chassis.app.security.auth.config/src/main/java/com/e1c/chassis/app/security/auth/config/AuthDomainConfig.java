// Stand-in for the authentication configuration's security domain config.
package com.e1c.chassis.app.security.auth.config;

import java.util.ArrayList;
import java.util.List;

/**
 * A named security domain: the authenticators a login tries, in order.
 */
public class AuthDomainConfig {

	private String name;
	private List<AuthenticatorConfig> authenticatorConfigs = new ArrayList<>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<AuthenticatorConfig> getAuthenticatorConfigs() {
		return authenticatorConfigs;
	}

	public void setAuthenticatorConfigs(List<AuthenticatorConfig> authenticatorConfigs) {
		this.authenticatorConfigs = authenticatorConfigs;
	}

}
