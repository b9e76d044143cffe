// Stand-in for the authentication API's OS authentication service failure.
package com.e1c.chassis.app.security.auth.api.callback.internal;

/**
 * The OS authentication service failed while checking a token.
 */
public class OsAuthenticationServerException extends Exception {

	private static final long serialVersionUID = 1L;

	public OsAuthenticationServerException(String message, Throwable cause) {
		super(message, cause);
	}

}
