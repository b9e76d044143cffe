// Stand-in for the authentication configuration's OS authenticator config.
package com.e1c.chassis.app.security.auth.config;

/**
 * Negotiate authentication by the operating system.
 */
public class OsAuthenticatorConfig extends AuthenticatorConfig {

	/** May be null: then users have no groups. */
	private GroupStoreConfig groupStoreConfig;

	public GroupStoreConfig getGroupStoreConfig() {
		return groupStoreConfig;
	}

	public void setGroupStoreConfig(GroupStoreConfig groupStoreConfig) {
		this.groupStoreConfig = groupStoreConfig;
	}

}
