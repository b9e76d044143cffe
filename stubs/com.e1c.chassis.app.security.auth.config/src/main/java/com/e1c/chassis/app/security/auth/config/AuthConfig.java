// Stand-in for the authentication configuration's root.
package com.e1c.chassis.app.security.auth.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Stores, authenticators and security domains.
 */
public class AuthConfig {

	private List<StoreConfig> storeConfigs = new ArrayList<>();
	private List<AuthenticatorConfig> authenticatorConfigs = new ArrayList<>();
	private List<AuthDomainConfig> authDomainConfigs = new ArrayList<>();

	public List<StoreConfig> getStoreConfigs() {
		return storeConfigs;
	}

	public void setStoreConfigs(List<StoreConfig> storeConfigs) {
		this.storeConfigs = storeConfigs;
	}

	public List<AuthenticatorConfig> getAuthenticatorConfigs() {
		return authenticatorConfigs;
	}

	public void setAuthenticatorConfigs(List<AuthenticatorConfig> authenticatorConfigs) {
		this.authenticatorConfigs = authenticatorConfigs;
	}

	public List<AuthDomainConfig> getAuthDomainConfigs() {
		return authDomainConfigs;
	}

	public void setAuthDomainConfigs(List<AuthDomainConfig> authDomainConfigs) {
		this.authDomainConfigs = authDomainConfigs;
	}

	/**
	 * @return the security domain config with this name, or null.
	 */
	public AuthDomainConfig getAuthenticationDomainConfig(String name) {
		for (AuthDomainConfig config : authDomainConfigs) {
			if (config != null && Objects.equals(config.getName(), name)) {
				return config;
			}
		}
		return null;
	}

	/**
	 * @return the authenticator config with this name, or null.
	 */
	public AuthenticatorConfig getAuthenticatorConfig(String name) {
		for (AuthenticatorConfig config : authenticatorConfigs) {
			if (config != null && Objects.equals(config.getName(), name)) {
				return config;
			}
		}
		return null;
	}

}
