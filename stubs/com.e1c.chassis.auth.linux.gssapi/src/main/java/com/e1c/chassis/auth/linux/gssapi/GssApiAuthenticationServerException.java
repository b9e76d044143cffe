// Stand-in for the native GSSAPI acceptor library's server-failure exception.
package com.e1c.chassis.auth.linux.gssapi;

/**
 * The server side of a GSSAPI exchange failed (no usable acceptor credential, released
 * authenticator, and the like), as opposed to the client sending a token that does not
 * authenticate.
 */
public class GssApiAuthenticationServerException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * @param message what failed
	 * @param cause the underlying failure, may be {@code null}
	 */
	public GssApiAuthenticationServerException(String message, Throwable cause) {
		super(message, cause);
	}
}
