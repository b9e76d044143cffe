/*
 * Finds a single user in an LDAP directory. findUser fills filterTemplate with the name, then runs
 * a subtree search through contextTemplate under the read lock and maps the first matching entry
 * to a UserAndCredential. The user name is read via userAttributeName, with the entry's full name
 * in the namespace as the alternative value; the credential is read via credentialAttributeName,
 * with null as the alternative. A search that matches nothing gives null, and directory errors
 * become AuthException carrying the filter.
 */
package com.e1c.chassis.app.security.auth.internal.store;

import com.e1c.chassis.app.security.auth.internal.AuthException;
import com.e1c.chassis.app.security.auth.internal.ldap.ILdapContextFactory;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;

class LdapUserStore extends AbstractLdapStore implements IUserStore
{

	private final String filterTemplate;
	private final String userAttributeName;
	private final String credentialAttributeName;

	LdapUserStore(
			ILdapContextFactory contextFactory,
			String bindDn, String bindPassword,
			String filterTemplate, String userAttributeName, String credentialAttributeName)
	{
		super(contextFactory, bindDn, bindPassword);
		this.filterTemplate = filterTemplate;
		this.userAttributeName = userAttributeName;
		this.credentialAttributeName = credentialAttributeName;
	}

	@Override
	public UserAndCredential findUser(String name) throws AuthException
	{
		final String filter = substituteUsername(filterTemplate, name);

		return lockTemplate.executeWithReadLock((unused) -> {
			checkNotReleased();
			return this.contextTemplate.execute((ctx) -> doFindUser(ctx, filter));
		});
	}

	private UserAndCredential doFindUser(LdapContext ctx, String filter) throws AuthException
	{
		// Stays null when the search returns no entries, and findUser hands that null to its
		// caller.
		UserAndCredential result = null;

		final SearchControls searchControls = new SearchControls();
		searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
		// The credential attribute is always requested; the user attribute is requested only when
		// one is configured.
		if (userAttributeName != null)
		{
			// process search results to extract required attributes
			searchControls.setReturningAttributes(new String[] { userAttributeName,
					credentialAttributeName });
		}
		else
		{
			// no attribute inquiry
			searchControls
					.setReturningAttributes(new String[] { credentialAttributeName });
		}
		// return the complete entry for later processing
		searchControls.setReturningObjFlag(true);
		try
		{
			final NamingEnumeration<SearchResult> results = ctx.search("", filter, searchControls);
			try
			{
				// Only the first match is used; any further matching entries are ignored.
				if (results.hasMore())
				{
					final SearchResult searchResult = results.next();
					final String user = getAttributeValue(
							searchResult, userAttributeName, searchResult.getNameInNamespace());

					final String credential = getAttributeValue(
							searchResult, credentialAttributeName, null);

					result = new UserAndCredential(user, credential);
				}
			}
			finally
			{
				// Closed in finally, so the enumeration is released even if reading the entry
				// throws.
				results.close();
			}
		}
		catch (NamingException cause)
		{
			throw new AuthException(IMessageList.Messages.failed_to_find_user_matching__0(filter), cause);
		}

		return result;
	}

}
