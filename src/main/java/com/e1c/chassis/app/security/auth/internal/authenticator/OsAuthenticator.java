/*
 * Authenticates a client for the Negotiate scheme through a native OS authenticator reached only
 * via the callback handler. getUser first passes the handler a supplier of new native
 * authenticators together with an empty provider callback, which the handler fills with an
 * authenticator and a client token. Unless that authenticator is already authenticated, the token
 * is checked, any server token goes back to the handler in a second round, and the client name is
 * returned or a login exception thrown. Groups come from the group store only when one is
 * configured.
 */
package com.e1c.chassis.app.security.auth.internal.authenticator;

import com.e1c.chassis.app.security.auth.api.callback.internal.INativeOsAuthenticator;
import com.e1c.chassis.app.security.auth.api.callback.internal.INativeOsAuthenticatorFactory;
import com.e1c.chassis.app.security.auth.api.callback.internal.OsAuthServerTokenSupplierCallback;
import com.e1c.chassis.app.security.auth.api.callback.internal.OsAuthenticatorProviderCallback;
import com.e1c.chassis.app.security.auth.api.callback.internal.OsAuthenticatorSupplierCallback;
import com.e1c.chassis.app.security.auth.internal.AuthException;
import com.e1c.chassis.app.security.auth.internal.store.IStoreFacade;
import com.e1c.chassis.gears.base.GearsPreconditions;
import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

import java.io.IOException;
import java.util.Collections;
import java.util.Set;
import java.util.function.Supplier;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.CredentialException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

class OsAuthenticator extends AbstractAuthenticator {
	private static final String AUTH_SCHEME_NAME = "Negotiate"; //$NON-NLS-1$

	private final OsAuthenticatorSupplierCallback authenticatorSupplierCallback;

	OsAuthenticator(IStoreFacade storeFacade, String groupStoreName,
			INativeOsAuthenticatorFactory authenticatorFactory) {

		super(storeFacade, groupStoreName);

		GearsPreconditions.checkArgument(authenticatorFactory != null, "authenticatorFactory must not be null"); //$NON-NLS-1$

		// Creation is deferred until the handler calls the supplier, and this one callback object
		// is reused for every getUser call.
		Supplier<INativeOsAuthenticator> authSupplier = () -> authenticatorFactory.createAuthenticator(AUTH_SCHEME_NAME);
		authenticatorSupplierCallback = new OsAuthenticatorSupplierCallback(authSupplier);
	}

	/**
	 * No resources are held between calls, so initialization and release have nothing to do.
	 */
	@Override
	protected void doInitialize() throws AuthException {
	}

	@Override
	protected void doRelease() {
	}

	@Override
	protected String getUser(CallbackHandler handler) throws UnsupportedCallbackException, LoginException {

		GearsPreconditions.checkArgument(handler != null, "handler must not be null"); //$NON-NLS-1$

		try {

			OsAuthenticatorProviderCallback providerCallback = new OsAuthenticatorProviderCallback();

			// Both callbacks go in one call so the handler can use the supplier while filling
			// providerCallback.
			handler.handle(new Callback[] { authenticatorSupplierCallback, providerCallback });

			INativeOsAuthenticator auth = providerCallback.getAuth();

			// No authenticator from the handler means authentication is required; an already
			// authenticated one returns its client name with no second handler round.
			if (auth == null) {
				throw new FailedLoginException(IMessagesList.Messages.authenticationIsRequired());
			} else if (auth.isAuthenticated()) {
				return auth.getClientFqn();
			}

			boolean isAuthenticated = auth.authenticate(providerCallback.getClientToken());

			final byte[] serverToken = auth.getServerToken().orElse(null);

			// The server token, possibly null, is handed back before the outcome is checked, so
			// the handler receives it on failure too.
			handler.handle(new Callback[] { new OsAuthServerTokenSupplierCallback(serverToken) });

			if (!isAuthenticated) {
				if (auth.isClientError()) {
					throw new CredentialException(auth.getErrorText());
				} else if (auth.isAuthenticationError()) {
					throw new FailedLoginException(auth.getErrorText());
				} else {
					throw new FailedLoginException(auth.getErrorText());
				}
			}

			return auth.getClientFqn();

		} catch (final FailedLoginException | CredentialException e) {
			throw e;
		} catch (final IOException e) {
			final FailedLoginException ex = new FailedLoginException(e.getMessage());
			ex.initCause(e);

			throw ex;
		} catch (final Exception e) {
			final LoginException ex = new LoginException(e.getMessage());
			ex.initCause(e);

			throw ex;
		}
	}

	@Override
	protected Set<String> getGroups(String user) throws LoginException {
		// Without a group store the user gets an empty group set instead of the inherited lookup.
		return hasGroupStore() ? super.getGroups(user) : Collections.emptySet();
	}

	@Localizable
	interface IMessagesList {

		IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

		/**
		 * @return Authentication is required
		 */
		@DefaultString("Authentication is required.")
		String authenticationIsRequired();
	}
}
