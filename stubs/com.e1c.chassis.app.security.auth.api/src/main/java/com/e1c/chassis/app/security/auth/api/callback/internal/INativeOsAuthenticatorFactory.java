// Stand-in for the authentication API's native OS authenticator factory.
package com.e1c.chassis.app.security.auth.api.callback.internal;

/**
 * Creates native OS authenticators.
 */
public interface INativeOsAuthenticatorFactory {

	/**
	 * @param authScheme authentication scheme, e.g. "Negotiate".
	 * @return a new authenticator, never null.
	 * @throws OsAuthenticationInitializationException if it could not be created.
	 */
	INativeOsAuthenticator createAuthenticator(String authScheme) throws OsAuthenticationInitializationException;
}
