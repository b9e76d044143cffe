// Stand-in for the native SSPI acceptor library's per-exchange authenticator interface.
package com.e1c.chassis.auth.win.sspi;

import java.util.Optional;

/**
 * Server side of one client's Negotiate exchange. Feed each client token to
 * {@link #authenticate(byte[])}, send back {@link #getServerToken()} if present, and repeat until
 * it answers {@code true} or reports an error.
 */
public interface IWinSspiAuthenticator {
	/**
	 * Accepts one client token (SPNEGO or raw Kerberos).
	 *
	 * @param clientToken the token the client sent
	 * @return {@code true} once the client is authenticated; {@code false} if more tokens are
	 *         needed or the token was rejected (see {@link #isAuthenticationError()} and
	 *         {@link #isClientError()})
	 * @throws WinAuthenticationServerException if the server side itself fails
	 */
	boolean authenticate(byte[] clientToken) throws WinAuthenticationServerException;

	/**
	 * @return {@code true} once the exchange has completed successfully
	 */
	boolean isAuthenticated();

	/**
	 * @return {@code true} if the client's token was rejected
	 */
	boolean isAuthenticationError();

	/**
	 * @return {@code true} if the client's token was malformed or of an unsupported kind
	 */
	boolean isClientError();

	/**
	 * @return the token to send back to the client from the last call to
	 *         {@link #authenticate(byte[])}, if any
	 */
	Optional<byte[]> getServerToken();

	/**
	 * @return the text of the last error, or an empty string if there was none
	 */
	String getErrorText();

	/**
	 * @return the authenticated client's full name (e.g. {@code user@REALM}), or an empty string
	 *         before authentication
	 */
	String getClientFqn();

	/**
	 * @return the authentication scheme this authenticator was created for
	 */
	String getAuthScheme();

	/**
	 * Frees the security context. Further calls to {@link #authenticate(byte[])} fail.
	 */
	void release();
}
