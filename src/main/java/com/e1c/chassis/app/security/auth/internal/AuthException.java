package com.e1c.chassis.app.security.auth.internal;

/**
 * Unchecked failure of a store or an authenticator: creating, initializing or reading it.
 * LdapContextTemplate builds it by reflection through the public (String) constructor.
 */
public class AuthException extends RuntimeException {

	public AuthException(String message) {
		super(message);
	}

	public AuthException(String message, Throwable cause) {
		super(message, cause);
	}
}
