// Stand-in for the authentication configuration's LDAP group store config.
package com.e1c.chassis.app.security.auth.config;

/**
 * Groups searched in an LDAP directory.
 */
public class LdapGroupStoreConfig extends GroupStoreConfig {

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
	/** Attribute that holds the group name. */
	private String attributeName;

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

	public String getAttributeName() {
		return attributeName;
	}

	public void setAttributeName(String attributeName) {
		this.attributeName = attributeName;
	}

}
