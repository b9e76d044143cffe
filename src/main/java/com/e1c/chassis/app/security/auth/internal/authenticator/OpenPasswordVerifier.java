/*
 * Checks a supplied password against a stored plain-text credential by exact character equality,
 * throwing FailedLoginException on any difference.
 */
package com.e1c.chassis.app.security.auth.internal.authenticator;

import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

import java.util.Arrays;

import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

/**
 * Simple password verifier comparing the password with a plain-text credential.
 */
class OpenPasswordVerifier implements IPasswordVerifier {

	@Override
	public void verify(char[] password, String credential) throws LoginException {

		char[] expected = credential.toCharArray();

		// Arrays.equals also returns false for different lengths and for a null password, so each
		// of these ends in FailedLoginException.
		if (!Arrays.equals(password, expected)) {
			throw new FailedLoginException(IMessagesList.Messages.invalid_password());
		}
	}

	/**
	 * Password verifier messages.
	 *
	 */
	@Localizable
	interface IMessagesList {

		IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

		/**
		 * @return Invalid password. message.
		 */
		@DefaultString("Invalid password.")
		String invalid_password();

	}
}
