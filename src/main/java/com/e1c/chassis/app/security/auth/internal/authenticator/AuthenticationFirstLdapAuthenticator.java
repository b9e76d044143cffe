/*
 * LDAP authenticator that binds with the user's own credentials, using a DN built from
 * bindDnTemplate, then searches on that connection for the user's entry with filterTemplate. The
 * returned user name is the value of attributeName from that entry, or the entry's DN when no
 * attribute is configured or the entry lacks it.
 */
package com.e1c.chassis.app.security.auth.internal.authenticator;

import com.e1c.chassis.app.security.auth.internal.UncheckedLoginException;
import com.e1c.chassis.app.security.auth.internal.ldap.ILdapContextFactory;
import com.e1c.chassis.app.security.auth.internal.ldap.LdapContextTemplate;
import com.e1c.chassis.app.security.auth.internal.store.IStoreFacade;

import javax.naming.ldap.LdapContext;
import javax.naming.ldap.Rdn;
import javax.security.auth.login.AccountNotFoundException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

class AuthenticationFirstLdapAuthenticator extends AbstractLdapAuthenticator {

	private final ILdapContextFactory factory;

	private final String bindDnTemplate;

	private final String filterTemplate;

	private final String attributeName;

	AuthenticationFirstLdapAuthenticator(IStoreFacade storeFacade, String groupStoreName, ILdapContextFactory factory,
			String bindDnTemplate, String filterTemplate, String attributeName) {
		super(storeFacade, groupStoreName);
		this.factory = factory;
		this.bindDnTemplate = bindDnTemplate;
		this.filterTemplate = filterTemplate;
		this.attributeName = attributeName;
	}

	@Override
	protected String getUser(String name, char[] password) throws LoginException {
		// An empty password is refused before any bind, since in LDAP a simple bind with a name
		// and an empty password is an unauthenticated bind.
		if (password.length == 0) {
			throw new FailedLoginException(AbstractNamePasswordAuthenticator.IMessagesList.Messages.password_is_missing());
		}
		// The name is escaped in two syntaxes: filter escaping for the search and Rdn.escapeValue
		// for the DN, e.g. a,b stays a,b in the filter but becomes a\,b in the DN.
		String filter = substituteUsername(filterTemplate, escapeFilterValue(name));
		String bindDn = substituteUsername(bindDnTemplate, Rdn.escapeValue(name));
		String bindPassword = new String(password);
		LdapContextTemplate<LoginException> contextTemplate = new LdapContextTemplate<>(factory, bindDn, bindPassword,
			LoginException.class);
		try {
			return contextTemplate.execute(context -> {
				try {
					return doGetUser(context, filter);
				} catch (LoginException e) {
					throw new UncheckedLoginException(e);
				}
			});
		} catch (UncheckedLoginException e) {
			throw (LoginException) e.getCause();
		}
	}

	private String doGetUser(LdapContext context, String filter) throws AccountNotFoundException, LoginException {
		String[] userDnAndAttribute = getUserDnAndAttribute(context, filter, attributeName);
		String user = userDnAndAttribute[0];
		if (attributeName != null && userDnAndAttribute[1] != null) {
			user = userDnAndAttribute[1];
		}
		return user;
	}
}
