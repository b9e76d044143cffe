/*
 * Authenticator that ignores its callback handler and always returns one fixed set of principals,
 * the given user plus the given groups, built once at construction.
 */
package com.e1c.chassis.app.security.auth.internal.authenticator;

import com.e1c.chassis.app.security.auth.api.GroupPrincipal;
import com.e1c.chassis.app.security.auth.api.UserPrincipal;

import java.security.Principal;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.security.auth.callback.CallbackHandler;

class AnonymousAuthenticator implements IAuthenticator {

	private final Set<Principal> principals;

	/**
	 * Volatile and used without any lock, so a release made on one thread is seen by the checks on
	 * other threads; nothing ever resets it.
	 */
	private volatile boolean released;

	AnonymousAuthenticator(UserPrincipal userPrincipal, Collection<GroupPrincipal> groupPrincipals) {
		Set<Principal> temporaryPrincipals = new HashSet<>();
		temporaryPrincipals.add(userPrincipal);
		temporaryPrincipals.addAll(groupPrincipals);
		// Equal principals collapse into one in the HashSet, and the unmodifiable view keeps
		// callers of authenticate from changing the shared set.
		principals = Collections.unmodifiableSet(temporaryPrincipals);
	}

	@Override
	public Set<Principal> authenticate(CallbackHandler handler) {
		checkNotReleased();
		return principals;
	}

	@Override
	public void initialize() {
		checkNotReleased();
	}

	@Override
	public void release() {
		released = true;
	}

	private void checkNotReleased() throws IllegalStateException {
		if (released) {
			throw new IllegalStateException("Authenticator is released");
		}
	}
}
