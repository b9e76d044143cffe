// Stand-in for the authentication API's native OS authenticator.
package com.e1c.chassis.app.security.auth.api.callback.internal;

import java.util.Optional;

/**
 * One negotiate exchange with the operating system's authentication service.
 */
public interface INativeOsAuthenticator {

	/**
	 * Takes the next client token.
	 * @return true once the client is authenticated.
	 * @throws OsAuthenticationServerException if the service itself failed.
	 */
	boolean authenticate(byte[] clientToken) throws OsAuthenticationServerException;

	boolean isAuthenticated();

	boolean isAuthenticationError();

	boolean isClientError();

	/**
	 * @return the token to send back to the client, if any.
	 */
	Optional<byte[]> getServerToken();

	String getErrorText();

	/**
	 * @return the authenticated client's fully qualified name.
	 */
	String getClientFqn();
}
