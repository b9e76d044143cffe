// Stand-in for the authentication configuration's authentication-first LDAP authenticator config.
package com.e1c.chassis.app.security.auth.config;

/**
 * Binds as the user first, then searches for the user's entry.
 */
public class AuthenticationFirstLdapAuthenticatorConfig extends LdapAuthenticatorConfig {

	private String bindDnTemplate;
	private String filterTemplate;
	private String attributeName;

	public String getBindDnTemplate() {
		return bindDnTemplate;
	}

	public void setBindDnTemplate(String bindDnTemplate) {
		this.bindDnTemplate = bindDnTemplate;
	}

	public String getFilterTemplate() {
		return filterTemplate;
	}

	public void setFilterTemplate(String filterTemplate) {
		this.filterTemplate = filterTemplate;
	}

	public String getAttributeName() {
		return attributeName;
	}

	public void setAttributeName(String attributeName) {
		this.attributeName = attributeName;
	}

}
