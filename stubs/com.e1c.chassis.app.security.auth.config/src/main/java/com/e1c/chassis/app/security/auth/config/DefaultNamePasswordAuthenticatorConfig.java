// Stand-in for the authentication configuration's default name-password authenticator config.
package com.e1c.chassis.app.security.auth.config;

/**
 * Checks a name and password against a user store.
 */
public class DefaultNamePasswordAuthenticatorConfig extends AuthenticatorConfig {

	private UserStoreConfig userStoreConfig;
	private GroupStoreConfig groupStoreConfig;
	private IPasswordConfig passwordConfig;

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

	public IPasswordConfig getPasswordConfig() {
		return passwordConfig;
	}

	public void setPasswordConfig(IPasswordConfig passwordConfig) {
		this.passwordConfig = passwordConfig;
	}

}
