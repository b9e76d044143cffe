// Stand-in for the authentication configuration's authentication-only LDAP authenticator config.
package com.e1c.chassis.app.security.auth.config;

/**
 * Binds as the user's DN built from a template.
 */
public class AuthenticationOnlyLdapAuthenticatorConfig extends LdapAuthenticatorConfig {

	private String userDnTemplate;

	public String getUserDnTemplate() {
		return userDnTemplate;
	}

	public void setUserDnTemplate(String userDnTemplate) {
		this.userDnTemplate = userDnTemplate;
	}

}
