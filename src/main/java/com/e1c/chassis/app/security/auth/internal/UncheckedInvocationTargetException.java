/*
 * Runtime exception carrying an InvocationTargetException as its cause, so it can cross code that
 * declares no checked exceptions.
 */
package com.e1c.chassis.app.security.auth.internal;

import java.lang.reflect.InvocationTargetException;

/**
 * Wraps {@link InvocationTargetException}.
 *
 */
public class UncheckedInvocationTargetException extends RuntimeException {

	public UncheckedInvocationTargetException(InvocationTargetException cause) {
		super(cause);
	}
}
