// Stand-in for the native SSPI acceptor library's server-failure exception.
package com.e1c.chassis.auth.win.sspi;

/**
 * The server side of an SSPI exchange failed, as opposed to the client sending a token that does
 * not authenticate.
 */
public class WinAuthenticationServerException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * @param message what failed
	 * @param cause the underlying failure, may be {@code null}
	 */
	public WinAuthenticationServerException(String message, Throwable cause) {
		super(message, cause);
	}
}
