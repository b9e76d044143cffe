/*
 * Adds LDAP helpers to the name-and-password authenticator: building search filters and DNs from
 * templates containing a {USERNAME} placeholder, escaping user input for filters, and looking up
 * one user entry together with its DN and one optional attribute.
 */
package com.e1c.chassis.app.security.auth.internal.authenticator;

import com.e1c.chassis.app.security.auth.internal.store.IStoreFacade;
import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;
import javax.security.auth.login.AccountNotFoundException;
import javax.security.auth.login.LoginException;

abstract class AbstractLdapAuthenticator extends AbstractNamePasswordAuthenticator {

	private static final Pattern USERNAME_PATTERN = Pattern.compile("\\{USERNAME\\}");

	AbstractLdapAuthenticator(IStoreFacade storeFacade, String groupStoreName) {
		super(storeFacade, groupStoreName);
	}

	/**
	 * Returns a two-element array: index 0 is the DN of the first matching entry, and index 1 is
	 * the string form of attributeName's first value, or null when no attribute was asked for, the
	 * entry lacks it or the value is null. Further matches are ignored.
	 */
	protected final String[] getUserDnAndAttribute(LdapContext context, String filter, String attributeName)//
			throws AccountNotFoundException, LoginException {
		String[] userDnAndAttribute = new String[2];
		SearchControls controls = new SearchControls();
		controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
		if (attributeName != null) {
			controls.setReturningAttributes(new String[]{attributeName});
		} else {
			// With no attribute wanted, an empty array requests no attributes, whereas null would
			// request all of them.
			controls.setReturningAttributes(new String[0]);
		}
		controls.setReturningObjFlag(true);
		try {
			// An empty name searches from the context's own base, across its whole subtree.
			NamingEnumeration<SearchResult> results = context.search("", filter, controls);
			try {
				if (!results.hasMore()) {
					throw new AccountNotFoundException(IMessagesList.Messages.user_matching__0__not_found(filter));
				}
				SearchResult result = results.next();
				userDnAndAttribute[0] = result.getNameInNamespace();
				if (attributeName != null) {
					Attribute attribute = result.getAttributes().get(attributeName);
					if (attribute != null) {
						Object value = attribute.get();
						if (value != null) {
							userDnAndAttribute[1] = value.toString();
						}
					}
				}
			} finally {
				// Closed in finally so the enumeration is released on the not-found path too.
				results.close();
			}
		} catch (NamingException e) {
			LoginException exception = new LoginException(IMessagesList.Messages.failed_to_find_user_matching__0(filter));
			exception.initCause(e);
			throw exception;
		}
		return userDnAndAttribute;
	}

	protected final String substituteUsername(String template, String value) {
		// Replaces every {USERNAME}; quoteReplacement keeps $ and \ in the value literal, e.g.
		// template uid={USERNAME},ou=people with value a$b gives uid=a$b,ou=people.
		return USERNAME_PATTERN.matcher(template).replaceAll(Matcher.quoteReplacement(value));
	}

	/**
	 * Escapes the characters that are special in an LDAP search filter value.
	 */
	protected final String escapeFilterValue(String value) {
		// Each input character is handled once, so the backslash written as part of \5c is never
		// escaped again; e.g. a*(b) becomes a\2a\28b\29.
		StringBuilder sb = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			switch (c) {
			case '\\':
				sb.append("\\5c");
				break;
			case '*':
				sb.append("\\2a");
				break;
			case '(':
				sb.append("\\28");
				break;
			case ')':
				sb.append("\\29");
				break;
			case '\0':
				sb.append("\\00");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	@Localizable
	interface IMessagesList {
		IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

		@DefaultString("Failed to find user matching \"{0}\".")
		String failed_to_find_user_matching__0(String filter);

		@DefaultString("User matching \"{0}\" not found.")
		String user_matching__0__not_found(String filter);
	}
}
