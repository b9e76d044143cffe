// Stand-in for the authentication API's OS authentication setup failure.
package com.e1c.chassis.app.security.auth.api.callback.internal;

/**
 * The OS authentication service or an authenticator could not be set up.
 */
public class OsAuthenticationInitializationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public OsAuthenticationInitializationException(String message) {
		super(message);
	}

	public OsAuthenticationInitializationException(String message, Throwable cause) {
		super(message, cause);
	}

}
