// Stand-in for the authentication configuration's digest authenticator config.
package com.e1c.chassis.app.security.auth.config;

import com.e1c.chassis.gears.time.Timescale;

/**
 * HTTP digest authentication against a user store.
 */
public class DigestAuthenticatorConfig extends AuthenticatorConfig {

	private UserStoreConfig userStoreConfig;
	private GroupStoreConfig groupStoreConfig;
	private DigestConfig digestConfig;
	/** How long a nonce stays fresh; zero for ever. */
	private Timescale maximumNonceAge;

	public UserStoreConfig getUserStoreConfig() {
		return userStoreConfig;
	}

	public void setUserStoreConfig(UserStoreConfig userStoreConfig) {
		this.userStoreConfig = userStoreConfig;
	}

	public GroupStoreConfig getGroupStoreConfig() {
		return groupStoreConfig;
	}

	public void setGroupStoreConfig(GroupStoreConfig groupStoreConfig) {
		this.groupStoreConfig = groupStoreConfig;
	}

	public DigestConfig getDigestConfig() {
		return digestConfig;
	}

	public void setDigestConfig(DigestConfig digestConfig) {
		this.digestConfig = digestConfig;
	}

	public Timescale getMaximumNonceAge() {
		return maximumNonceAge;
	}

	public void setMaximumNonceAge(Timescale maximumNonceAge) {
		this.maximumNonceAge = maximumNonceAge;
	}

}
