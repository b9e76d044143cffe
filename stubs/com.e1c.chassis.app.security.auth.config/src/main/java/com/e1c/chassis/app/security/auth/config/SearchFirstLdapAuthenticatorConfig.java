// Stand-in for the authentication configuration's search-first LDAP authenticator config.
package com.e1c.chassis.app.security.auth.config;

/**
 * Searches for the user with a fixed bind DN first, then binds as the user.
 */
public class SearchFirstLdapAuthenticatorConfig extends LdapAuthenticatorConfig {

	private String bindDn;
	private String bindPassword;
	private String filterTemplate;
	private String attributeName;

	public String getBindDn() {
		return bindDn;
	}

	public void setBindDn(String bindDn) {
		this.bindDn = bindDn;
	}

	public String getBindPassword() {
		return bindPassword;
	}

	public void setBindPassword(String bindPassword) {
		this.bindPassword = bindPassword;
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
