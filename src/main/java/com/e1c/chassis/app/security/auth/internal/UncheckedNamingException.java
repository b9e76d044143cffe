/*
 * Unchecked carrier for a NamingException, so it can cross lambdas or interfaces that declare
 * none.
 */
package com.e1c.chassis.app.security.auth.internal;

import javax.naming.NamingException;

/**
 * Wraps {@link NamingException}.
 *
 */
public class UncheckedNamingException extends RuntimeException {

	public UncheckedNamingException(NamingException cause) {
		super(cause);
	}
}
