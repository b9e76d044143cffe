// Stand-in for the authentication configuration's base LDAP authenticator config.
package com.e1c.chassis.app.security.auth.config;

/**
 * Authenticates against an LDAP directory.
 */
public abstract class LdapAuthenticatorConfig extends AuthenticatorConfig {

	/** JNDI initial context factory class name. */
	private String initialContextFactory = "com.sun.jndi.ldap.LdapCtxFactory";
	/** LDAP server URL. */
	private String providerUrl;
	/** Name of the SSL context for LDAPS; null for none. */
	private String sslContextName;
	private GroupStoreConfig groupStoreConfig;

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

	public GroupStoreConfig getGroupStoreConfig() {
		return groupStoreConfig;
	}

	public void setGroupStoreConfig(GroupStoreConfig groupStoreConfig) {
		this.groupStoreConfig = groupStoreConfig;
	}

}
