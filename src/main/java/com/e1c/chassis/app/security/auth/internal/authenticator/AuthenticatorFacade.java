package com.e1c.chassis.app.security.auth.internal.authenticator;

import com.e1c.chassis.app.security.auth.config.AuthenticatorConfig;
import com.e1c.chassis.app.security.auth.internal.AuthException;
import com.e1c.chassis.app.security.auth.internal.UncheckedInvocationTargetException;
import com.e1c.chassis.app.security.auth.internal.store.IStoreFacade;
import com.e1c.chassis.app.security.ssl.api.ISslContextFactory;
import com.e1c.chassis.gears.concurrent.ReadWriteLockTemplate;
import com.e1c.chassis.gears.env.IEnvironment;
import com.e1c.chassis.gears.string.IResolver;
import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

import java.lang.reflect.InvocationTargetException;
import java.security.Principal;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;

/**
 * Implementation of {@link IAuthenticatorFacade}.
 */
public class AuthenticatorFacade implements IAuthenticatorFacade {

	/**
	 * Authentication related messages localization interface.
	 */
	@Localizable
	interface IMessagesList {

		IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

		@DefaultString("Authenticator \"{0}\" not found.")
		String authenticator__0__not_found(String name);

		@DefaultString("Failed to authenticate.")
		String failed_to_authenticate();
	}

	/**
	 * Lock for thread-safe operations with authenticators storage.
	 */
	private final ReadWriteLockTemplate template = new ReadWriteLockTemplate(new ReentrantReadWriteLock());
	/**
	 * Map of authenticators.
	 */
	private final Map<String, IAuthenticator> authenticatorMap = new HashMap<>();
	/**
	 * Internal authenticators factory.
	 */
	private final IAuthenticatorFactory factory;

	/**
	 * Initializes facade.
	 * @param factory internal authenticators factory, cannot be null.
	 */
	AuthenticatorFacade(IAuthenticatorFactory factory) {
		this.factory = factory;
	}

	/**
	 * Creates new authenticator facade instance.
	 * @param environment environment, cannot be null.
	 * @param resolver environment variables, cannot be null.
	 * @param sslContextFactory ssl context factory, cannot be null.
	 * @param storeFacade stores facade, cannot be null.
	 * @return newly created authenticator facade instance, never null.
	 */
	public static AuthenticatorFacade newInstance(IEnvironment environment,
			IResolver resolver,
			ISslContextFactory sslContextFactory,
			IStoreFacade storeFacade) {
		AuthenticatorFactory factory = new AuthenticatorFactory(environment, resolver, sslContextFactory, storeFacade);
		return new AuthenticatorFacade(factory);
	}

	/** {@inheritDoc} */
	@Override
	public Set<Principal> authenticate(final String name, final CallbackHandler handler)
			throws UnsupportedCallbackException, LoginException {
		try {
			// The read lock lets authentications run in parallel, while createOrUpdate and remove
			// must wait for every running authentication to finish before swapping or dropping an
			// entry. So once the write lock is taken, no thread still holds the old authenticator,
			// and it can be released afterwards.
			return template.executeWithReadLock(lock -> {
				try {
					return doAuthenticate(name, handler);
				} catch (InvocationTargetException e) {
					throw new UncheckedInvocationTargetException(e);
				}
			});
		} catch (UncheckedInvocationTargetException e) {
			// The outer cause is the InvocationTargetException from doAuthenticate, and its cause
			// is the original checked exception, so two levels are unwrapped.
			Throwable cause = e.getCause().getCause();
			if (cause instanceof UnsupportedCallbackException) {
				throw (UnsupportedCallbackException) cause;
			}
			if (cause instanceof LoginException) {
				throw (LoginException) cause;
			}
			// Any other wrapped cause is still reported as a LoginException, so callers only ever
			// see the two declared checked types. Unchecked exceptions from an authenticator never
			// reach this catch and propagate as they are.
			LoginException loginException = new LoginException(IMessagesList.Messages.failed_to_authenticate());
			loginException.initCause(cause);
			throw loginException;
		}
	}

	/** {@inheritDoc} */
	@Override
	public void createOrUpdate(AuthenticatorConfig config) throws AuthException {
		// An authenticator is initialized outside of locks.
		IAuthenticator authenticator = factory.newAuthenticator(config);
		// If construction or initialize throws, the map is unchanged and any previous
		// authenticator with this name stays registered.
		authenticator.initialize();
		IAuthenticator oldAuthenticator = template.executeWithWriteLock(
				lock -> authenticatorMap.put(config.getName(), authenticator));
		// put returns the replaced entry. It is released outside the lock, after the write lock
		// guaranteed that no reader is still using it.
		if (oldAuthenticator != null) {
			oldAuthenticator.release();
		}
	}

	/** {@inheritDoc} */
	@Override
	public void remove(String name) {
		// Removing an unknown name is a no-op.
		IAuthenticator authenticator = template.executeWithWriteLock(lock -> authenticatorMap.remove(name));
		if (authenticator != null) {
			authenticator.release();
		}
	}

	/** {@inheritDoc} */
	@Override
	public void release() {
		if (factory != null) {
			factory.release();
		}
	}

	/**
	 * Performs authentication with the specified authenticator.
	 * @param name name of the authenticator.
	 * @param handler callback handler.
	 * @return user principal and its groups.
	 * @throws InvocationTargetException wrapping a {@link LoginException} or {@link UnsupportedCallbackException}.
	 */
	private Set<Principal> doAuthenticate(final String name, final CallbackHandler handler)
			throws InvocationTargetException {
		IAuthenticator authenticator = authenticatorMap.get(name);
		// An unregistered name, including null, becomes a LoginException rather than a
		// NullPointerException.
		if (authenticator == null) {
			throw new InvocationTargetException(new LoginException(IMessagesList.Messages.authenticator__0__not_found(name)));
		}
		try {
			return authenticator.authenticate(handler);
		} catch (UnsupportedCallbackException | LoginException e) {
			/*
			 * Checked exceptions are wrapped so they can pass through the lock template and be unwrapped by the caller.
			 */
			throw new InvocationTargetException(e);
		}
	}
}
