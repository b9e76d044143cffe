// Stand-in for the authentication configuration's LDAP user store config.
package com.e1c.chassis.app.security.auth.config;

/**
 * Users searched in an LDAP directory.
 */
public class LdapUserStoreConfig extends UserStoreConfig {

	/** JNDI initial context factory class name. */
	private String initialContextFactory = "com.sun.jndi.ldap.LdapCtxFactory";
	/** LDAP server URL. */
	private String providerUrl;
	/** Name of the SSL context for LDAPS; null for none. */
	private String sslContextName;
	private String bindDn;
	private String bindPassword;
	/** Search filter with a placeholder for the user name. */
	private String filterTemplate;
	private String userAttributeName;
	private String credentialAttributeName;

	public String getInitialContextFactory() {
		return initialContextFactory;
	}

	public void setInitialContextFactory(String initialContextFactory) {
		this.initialContextFactory = initialContextFactory;
	}

	public String getProviderUrl() {
		return providerUrl;
	}

	public void setProviderUrl(String providerUrl) {
		this.providerUrl = providerUrl;
	}

	public String getSslContextName() {
		return sslContextName;
	}

	public void setSslContextName(String sslContextName) {
		this.sslContextName = sslContextName;
	}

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

	public String getUserAttributeName() {
		return userAttributeName;
	}

	public void setUserAttributeName(String userAttributeName) {
		this.userAttributeName = userAttributeName;
	}

	public String getCredentialAttributeName() {
		return credentialAttributeName;
	}

	public void setCredentialAttributeName(String credentialAttributeName) {
		this.credentialAttributeName = credentialAttributeName;
	}

}
