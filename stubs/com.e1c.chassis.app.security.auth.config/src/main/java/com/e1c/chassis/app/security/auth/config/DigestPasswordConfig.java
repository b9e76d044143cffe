// Stand-in for the authentication configuration's digest password config.
package com.e1c.chassis.app.security.auth.config;

/**
 * Passwords and credentials kept as message digests.
 */
public class DigestPasswordConfig implements IPasswordConfig, ICredentialConfig, DigestAware {

	/** Digest algorithm name. */
	private String algorithm;
	/** Security provider name; null for any. */
	private String provider;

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
