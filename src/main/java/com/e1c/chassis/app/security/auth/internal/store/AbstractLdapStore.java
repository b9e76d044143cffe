package com.e1c.chassis.app.security.auth.internal.store;

import com.e1c.chassis.app.security.auth.internal.AuthException;
import com.e1c.chassis.app.security.auth.internal.ldap.ILdapContextFactory;
import com.e1c.chassis.app.security.auth.internal.ldap.LdapContextTemplate;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.SearchResult;

/**
 * Reads a directory through a new context bound as the store's account for every call.
 */
abstract class AbstractLdapStore extends AbstractStore
{

	private static final Pattern USERNAME_PATTERN = Pattern.compile("\\{USERNAME\\}"); //$NON-NLS-1$

	private static final Pattern SPECIAL_FILTER_CHARACTERS = Pattern.compile("[\\\\*()\\x00]"); //$NON-NLS-1$

	protected final LdapContextTemplate<AuthException> contextTemplate;

	AbstractLdapStore(ILdapContextFactory contextFactory, String bindDn, String bindPassword)
	{
		this.contextTemplate = new LdapContextTemplate<>(contextFactory, bindDn, bindPassword, AuthException.class);
	}

	/**
	 * Replaces {USERNAME} with the value escaped for a search filter, so a name cannot add
	 * wildcards or filter terms.
	 */
	protected String substituteUsername(String template, String value)
	{
		return USERNAME_PATTERN.matcher(template).replaceAll(Matcher.quoteReplacement(escapeFilterValue(value)));
	}

	/**
	 * @return the attribute's first value, or defaultValue when no attribute is named or the entry
	 *         lacks it. A byte[] value, as JNDI answers userPassword, is read as UTF-8 text.
	 */
	protected String getAttributeValue(SearchResult result, String attributeName, String defaultValue)
			throws NamingException
	{
		if (attributeName == null)
		{
			return defaultValue;
		}
		final Attribute attribute = result.getAttributes().get(attributeName);
		final Object value = attribute == null ? null : attribute.get();
		if (value == null)
		{
			return defaultValue;
		}
		return value instanceof byte[] ? new String((byte[])value, StandardCharsets.UTF_8) : value.toString();
	}

	/**
	 * Escapes the characters that are special in a search filter value as hex codes, as
	 * AbstractLdapAuthenticator does: a*b becomes a\2ab.
	 */
	private static String escapeFilterValue(String value)
	{
		return SPECIAL_FILTER_CHARACTERS.matcher(value)
				.replaceAll(match -> Matcher.quoteReplacement(String.format("\\%02x", (int)match.group().charAt(0)))); //$NON-NLS-1$
	}

}
