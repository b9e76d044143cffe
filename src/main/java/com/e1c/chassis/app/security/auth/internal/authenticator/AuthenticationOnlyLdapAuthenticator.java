/*
 * LDAP authenticator that checks credentials with a bind alone: it builds a DN from
 * userDnTemplate, opens a context through the template with that DN and the password, and returns
 * the DN as the user name.
 */
package com.e1c.chassis.app.security.auth.internal.authenticator;

import com.e1c.chassis.app.security.auth.internal.ldap.ILdapContextFactory;
import com.e1c.chassis.app.security.auth.internal.ldap.LdapContextTemplate;
import com.e1c.chassis.app.security.auth.internal.store.IStoreFacade;

import javax.naming.ldap.Rdn;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

class AuthenticationOnlyLdapAuthenticator extends AbstractLdapAuthenticator {

	private final ILdapContextFactory factory;

	private final String userDnTemplate;

	AuthenticationOnlyLdapAuthenticator(IStoreFacade storeFacade, String groupStoreName, ILdapContextFactory factory,
			String userDnTemplate) {
		super(storeFacade, groupStoreName);
		this.factory = factory;
		this.userDnTemplate = userDnTemplate;
	}

	@Override
	protected String getUser(String name, char[] password) throws LoginException {
		if (password.length == 0) {
			throw new FailedLoginException(AbstractNamePasswordAuthenticator.IMessagesList.Messages.password_is_missing());
		}
		String bindDn = substituteUsername(userDnTemplate, Rdn.escapeValue(name));
		String bindPassword = new String(password);
		LdapContextTemplate<LoginException> template = new LdapContextTemplate<>(factory, bindDn, bindPassword,
			LoginException.class);
		// The callback does nothing, so the check is whatever execute does when it opens the
		// context with these credentials; e.g. template uid={USERNAME},ou=people and name jdoe
		// return uid=jdoe,ou=people.
		template.execute(context -> null);
		return bindDn;
	}
}
