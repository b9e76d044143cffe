/*
 * Base for authenticators that resolve a user name from a callback handler and add that user's
 * groups from a group store as principals. authenticate, initialize and release all run through a
 * lock template over a ReentrantReadWriteLock: authentication uses the read side, while initialize
 * and release use the write side. Subclasses supply getUser and may override doInitialize,
 * doRelease and getGroups. Once release has run, initialize and authenticate raise
 * IllegalStateException inside the locked section.
 */
package com.e1c.chassis.app.security.auth.internal.authenticator;

import com.e1c.chassis.app.security.auth.api.GroupPrincipal;
import com.e1c.chassis.app.security.auth.api.UserPrincipal;
import com.e1c.chassis.app.security.auth.internal.AuthException;
import com.e1c.chassis.app.security.auth.internal.store.IStoreFacade;
import com.e1c.chassis.gears.base.GearsStrings;
import com.e1c.chassis.gears.concurrent.ReadWriteLockTemplate;
import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

import java.security.Principal;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class AbstractAuthenticator implements IAuthenticator {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	private final ReadWriteLockTemplate template = new ReadWriteLockTemplate(new ReentrantReadWriteLock());

	private final IStoreFacade storeFacade;
	private final String groupStoreName;

	/**
	 * Written only inside the write-locked release and read only from the locked sections, so
	 * every access goes through the template.
	 */
	private boolean released;

	AbstractAuthenticator(IStoreFacade storeFacade, String groupStoreName) {
		this.storeFacade = storeFacade;
		this.groupStoreName = groupStoreName;
	}

	@Override
	public final Set<Principal> authenticate(CallbackHandler handler)//
			throws UnsupportedCallbackException, LoginException {
		// doAuthenticate records an UnsupportedCallbackException or LoginException in the returned
		// Authentication instead of throwing it, and getPrincipals rethrows it after the locked
		// section has returned and the result has been logged.
		Authentication authentication = template.executeWithReadLock(context -> {
			checkNotReleased();
			return doAuthenticate(handler);
		});
		logger.debug("authentication result: {}", authentication);
		return authentication.getPrincipals();
	}

	@Override
	public final void initialize() throws AuthException {
		template.executeWithWriteLock(context -> {
			checkNotReleased();
			doInitialize();
			return null;
		});
	}

	@Override
	public final void release() {
		template.executeWithWriteLock(context -> {
			// A second release call does nothing; if doRelease throws, the flag stays false and a
			// later release tries again.
			if (!released) {
				doRelease();
				released = true;
			}
			return null;
		});
	}

	protected void doInitialize() throws AuthException {
	}

	protected void doRelease() {
	}

	protected abstract String getUser(CallbackHandler handler) throws UnsupportedCallbackException, LoginException;

	/**
	 * Lets subclasses check whether group lookup is configured: a store facade plus a group store
	 * name that is neither null nor empty.
	 */
	protected boolean hasGroupStore() {
		return storeFacade != null && !GearsStrings.isNullOrEmpty(groupStoreName);
	}

	private void checkNotReleased() throws IllegalStateException {
		if (released) {
			throw new IllegalStateException("Authenticator is released");
		}
	}

	private Authentication doAuthenticate(CallbackHandler handler) {
		Authentication authentication;
		try {
			String user = getUser(handler);
			Set<String> groups = getGroups(user);
			// Sized for the user principal plus one per group, e.g. 3 groups give a capacity of 4.
			Set<Principal> principals = new HashSet<>(groups.size() + 1);
			principals.add(new UserPrincipal(user));
			for (String group : groups) {
				principals.add(new GroupPrincipal(group));
			}
			authentication = Authentication.newSuccessInstance(principals);
		} catch (UnsupportedCallbackException | LoginException e) {
			authentication = Authentication.newFailureInstance(e);
		}
		return authentication;
	}

	/**
	 * Asks the store facade for the user's groups in the named group store and turns its
	 * AuthException into a LoginException with the original as cause, which doAuthenticate then
	 * records as a failure.
	 */
	protected Set<String> getGroups(String user) throws LoginException {
		try {
			return storeFacade.getGroups(groupStoreName, user);
		} catch (AuthException e) {
			LoginException exception = new LoginException(IMessagesList.Messages.failed_to_get_user_groups());
			exception.initCause(e);
			throw exception;
		}
	}

	/**
	 * Outcome of one authentication attempt held as a value: the two factory methods produce
	 * either a principal set with no exception, or an empty set with the exception that ended the
	 * attempt.
	 */
	private static final class Authentication {

		private final Set<Principal> principals;

		private final Throwable exception;

		private Authentication(Set<Principal> principals, Throwable exception) {
			this.principals = principals;
			this.exception = exception;
		}

		public static Authentication newFailureInstance(Throwable exception) {
			return new Authentication(Collections.emptySet(), exception);
		}

		public static Authentication newSuccessInstance(Set<Principal> principals) {
			return new Authentication(principals, null);
		}

		/**
		 * Rethrows a recorded UnsupportedCallbackException or LoginException as is; any other
		 * recorded Throwable would be wrapped in a generic LoginException, though doAuthenticate
		 * records only those two types.
		 */
		public Set<Principal> getPrincipals() throws UnsupportedCallbackException, LoginException {
			if (exception instanceof UnsupportedCallbackException) {
				throw (UnsupportedCallbackException) exception;
			} else if (exception instanceof LoginException) {
				throw (LoginException) exception;
			} else if (exception != null) {
				LoginException e = new LoginException(IMessagesList.Messages.failed_to_authenticate());
				e.initCause(exception);
				throw e;
			} else {
				return principals;
			}
		}

		/**
		 * Used by the debug log in authenticate; on failure the principals print as an empty set,
		 * and on success the exception prints as null.
		 */
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder("Authentication [");
			sb.append("principals=[").append(principals).append(']');
			sb.append(", exception=[").append(exception).append(']');
			sb.append(']');
			return sb.toString();
		}
	}

	/**
	 * Localized messages; LocalizableFactory builds the Messages instance, and DefaultString gives
	 * the default text.
	 */
	@Localizable
	interface IMessagesList {
		IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

		@DefaultString("Failed to authenticate.")
		String failed_to_authenticate();

		@DefaultString("Failed to get user groups.")
		String failed_to_get_user_groups();
	}
}
