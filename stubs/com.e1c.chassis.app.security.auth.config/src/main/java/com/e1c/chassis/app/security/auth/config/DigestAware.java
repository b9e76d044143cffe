// Stand-in for the authentication configuration's digest-aware config type.
package com.e1c.chassis.app.security.auth.config;

/**
 * A config that names a message digest algorithm.
 */
public interface DigestAware {

	/**
	 * @return digest algorithm name, e.g. "MD5"; may be null.
	 */
	String getAlgorithm();
}
