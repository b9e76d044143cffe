// Stand-in for the authentication configuration's HTTP digest settings.
package com.e1c.chassis.app.security.auth.config;

/**
 * Realm and message digest of the digest authenticator.
 */
public class DigestConfig {

	private String realm;
	/** Digest algorithm name. */
	private String algorithm;
	/** Security provider name; null for any. */
	private String provider;

	public String getRealm() {
		return realm;
	}

	public void setRealm(String realm) {
		this.realm = realm;
	}

	public String getAlgorithm() {
		return algorithm;
	}

	public void setAlgorithm(String algorithm) {
		this.algorithm = algorithm;
	}

	public String getProvider() {
		return provider;
	}

	public void setProvider(String provider) {
		this.provider = provider;
	}

}
