/*
 * Authenticates against LDAP in two steps on one context: a search with a filter built from the
 * template and the escaped login name finds the user's entry, then the same context is rebound as
 * that entry's DN with the supplied password using simple authentication. A successful rebind
 * proves the password. The returned principal is the entry's DN, or the value of attributeName
 * when that attribute is configured and present.
 */
package com.e1c.chassis.app.security.auth.internal.authenticator;

import com.e1c.chassis.app.security.auth.internal.UncheckedLoginException;
import com.e1c.chassis.app.security.auth.internal.ldap.ILdapContextFactory;
import com.e1c.chassis.app.security.auth.internal.ldap.LdapContextTemplate;
import com.e1c.chassis.app.security.auth.internal.store.IStoreFacade;
import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.ldap.LdapContext;
import javax.security.auth.login.AccountNotFoundException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

class SearchFirstLdapAuthenticator extends AbstractLdapAuthenticator {

	private final LdapContextTemplate<LoginException> contextTemplate;

	private final String filterTemplate;
	private final String attributeName;

	SearchFirstLdapAuthenticator(IStoreFacade storeFacade, String groupStoreName, ILdapContextFactory ldapContextFactory,
			String bindDn, String bindPassword, String filterTemplate, String attributeName) {

		super(storeFacade, groupStoreName);

		this.filterTemplate = filterTemplate;
		this.attributeName = attributeName;

		contextTemplate = new LdapContextTemplate<LoginException>(ldapContextFactory, bindDn, bindPassword,
				LoginException.class);
	}

	@Override
	protected String getUser(String name, final char[] password) throws LoginException {

		final String filter = substituteUsername(filterTemplate, escapeFilterValue(name));

		try {

			// The lambda wraps LoginException in UncheckedLoginException and the catch below
			// unwraps it, so the caller gets the original exception type.
			return contextTemplate.execute(context -> {
				try {
					return doGetUser(context, filter, password);
				} catch (LoginException e) {
					throw new UncheckedLoginException(e);
				}
			});

		} catch (UncheckedLoginException e) {
			throw (LoginException) e.getCause();
		}
	}

	private String doGetUser(LdapContext context, String filter, char[] password)
			throws AccountNotFoundException, LoginException {

		// Element 0 is the entry's DN, used for the rebind; element 1 is the attribute value and
		// may be null.
		String[] userDnAndAttribute = getUserDnAndAttribute(context, filter, attributeName);

		// Reconnect context.
		reconnectLdapContext(context, userDnAndAttribute[0], password);

		// Get principal.
		String user = userDnAndAttribute[0];

		if (attributeName != null && userDnAndAttribute[1] != null) {
			user = userDnAndAttribute[1];
		}

		return user;
	}

	private void reconnectLdapContext(LdapContext context, String userDn, char[] password) throws LoginException {

		try {

			// Switching the environment to simple authentication with the user's DN and password
			// and then reconnecting performs a fresh bind as that user.
			context.removeFromEnvironment(Context.SECURITY_AUTHENTICATION);
			context.addToEnvironment(Context.SECURITY_AUTHENTICATION, "simple"); //$NON-NLS-1$

			context.removeFromEnvironment(Context.SECURITY_PRINCIPAL);
			context.addToEnvironment(Context.SECURITY_PRINCIPAL, userDn);

			context.removeFromEnvironment(Context.SECURITY_CREDENTIALS);
			context.addToEnvironment(Context.SECURITY_CREDENTIALS, new String(password));

			context.reconnect(context.getConnectControls());

		} catch (NamingException e) {
			// Any naming failure during the rebind, such as rejected credentials, is reported as a
			// failed login.
			LoginException exception = new FailedLoginException(IMessagesList.Messages.failed_to_reconnect_to_ldap());
			exception.initCause(e);
			throw exception;
		}
	}

	@Localizable
	interface IMessagesList {

		IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

		/**
		 * @return Failed to reconnect to LDAP.
		 */
		@DefaultString("Failed to reconnect to LDAP.")
		String failed_to_reconnect_to_ldap();
	}
}
