/*
 * Unchecked carrier for a LoginException; getCause returns the wrapped exception so it can be
 * rethrown.
 */
package com.e1c.chassis.app.security.auth.internal;

import javax.security.auth.login.LoginException;

/**
 * Wraps {@link LoginException}.
 *
 */
public class UncheckedLoginException extends RuntimeException {

	public UncheckedLoginException(LoginException cause) {
		super(cause);
	}
}
