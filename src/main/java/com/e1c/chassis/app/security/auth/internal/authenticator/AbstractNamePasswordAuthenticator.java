/*
 * Collects a user name and password through a JAAS callback handler and passes them to a subclass,
 * which checks them and returns the name that becomes the user principal.
 */
package com.e1c.chassis.app.security.auth.internal.authenticator;

import com.e1c.chassis.app.security.auth.internal.store.IStoreFacade;
import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

abstract class AbstractNamePasswordAuthenticator extends AbstractAuthenticator {

	AbstractNamePasswordAuthenticator(IStoreFacade storeFacade, String groupStoreName) {
		super(storeFacade, groupStoreName);
	}

	@Override
	protected final String getUser(CallbackHandler handler) throws UnsupportedCallbackException, LoginException {
		// Both callbacks go to the handler in a single call, and the password callback is created
		// with echo turned off.
		NameCallback nameCallback = new NameCallback(IMessagesList.Messages.name());
		PasswordCallback passwordCallback = new PasswordCallback(IMessagesList.Messages.password(), false);
		try {
			handler.handle(new Callback[]{nameCallback, passwordCallback});
		} catch (IOException e) {
			LoginException exception = new LoginException(IMessagesList.Messages.failed_to_get_user_name_and_password());
			exception.initCause(e);
			throw exception;
		}
		String name = nameCallback.getName();
		// These are null checks only: an empty name passes here, and an empty password is left to
		// the subclass, where both LDAP authenticators reject it.
		if (name == null) {
			throw new FailedLoginException(IMessagesList.Messages.user_name_is_missing());
		}
		char[] password = passwordCallback.getPassword();
		if (password == null) {
			throw new FailedLoginException(IMessagesList.Messages.password_is_missing());
		}
		// The finally clears the callback's password whether the subclass check returns or throws.
		try {
			name = getUser(name, password);
		} finally {
			passwordCallback.clearPassword();
		}
		return name;
	}

	/**
	 * Receives a non-null name and password and returns the user name for the principal, which the
	 * LDAP subclasses take from the directory rather than the typed name.
	 */
	protected abstract String getUser(String name, char[] password) throws LoginException;

	@Localizable
	interface IMessagesList {
		IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

		@DefaultString("Failed to get user name and password.")
		String failed_to_get_user_name_and_password();

		@DefaultString("Name")
		String name();

		@DefaultString("Password")
		String password();

		@DefaultString("Password is missing.")
		String password_is_missing();

		@DefaultString("User name is missing.")
		String user_name_is_missing();
	}
}
