/*
 * Immutable result of creating or checking a nonce: the raw string, returned by toString, plus
 * whether its digest matched and whether it is past the maximum age.
 */
package com.e1c.chassis.app.security.auth.internal.authenticator;

/**
 * Class representing a nonce with its validity and staleness.
 */
class Nonce {

	private final boolean valid;
	private final boolean stale;
	private final String nonceString;

	Nonce(boolean valid, boolean stale, String nonceString) {
		this.valid = valid;
		this.stale = stale;
		this.nonceString = nonceString;
	}

	public boolean isStale() {
		return stale;
	}

	public boolean isValid() {
		return valid;
	}

	@Override
	public String toString() {
		return nonceString;
	}

}
