// Stand-in for the authentication configuration's certificate authenticator config.
package com.e1c.chassis.app.security.auth.config;

/**
 * Takes the user from the client certificate's subject.
 */
public class CertificateAuthenticatorConfig extends AuthenticatorConfig {

	private GroupStoreConfig groupStoreConfig;

	public GroupStoreConfig getGroupStoreConfig() {
		return groupStoreConfig;
	}

	public void setGroupStoreConfig(GroupStoreConfig groupStoreConfig) {
		this.groupStoreConfig = groupStoreConfig;
	}

}
