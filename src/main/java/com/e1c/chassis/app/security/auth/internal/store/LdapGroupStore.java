/*
 * Looks up a user's groups in an LDAP directory. getGroups fills filterTemplate with the user
 * name, then runs a subtree search through contextTemplate under the read lock, and each matching
 * entry becomes one group name. That name comes from getAttributeValue, which is given
 * attributeName and, as the alternative value, the entry's full name in the namespace. Search
 * failures surface as AuthException carrying the filter.
 */
package com.e1c.chassis.app.security.auth.internal.store;

import com.e1c.chassis.app.security.auth.internal.AuthException;
import com.e1c.chassis.app.security.auth.internal.ldap.ILdapContextFactory;

import java.util.HashSet;
import java.util.Set;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;

class LdapGroupStore extends AbstractLdapStore implements IGroupStore
{

	private final String filterTemplate;
	private final String attributeName;

	LdapGroupStore(
			ILdapContextFactory contextFactory,
			String bindDn, String bindPassword,
			String filterTemplate, String attributeName)
	{
		super(contextFactory, bindDn, bindPassword);
		this.filterTemplate = filterTemplate;
		this.attributeName = attributeName;
	}

	@Override
	public Set<String> getGroups(String user) throws AuthException
	{
		// The filter is built before the lock is taken, so the lock covers only the release check
		// and the directory call.
		final String filter = substituteUsername(filterTemplate, user);

		return lockTemplate.executeWithReadLock((unused) -> {
			checkNotReleased();
			return this.contextTemplate.execute((ctx) -> doGetGroups(ctx, filter));
		});
	}

	private Set<String> doGetGroups(LdapContext ctx, String filter)
	{
		final Set<String> groups = new HashSet<>();

		final SearchControls searchControls = new SearchControls();
		searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
		// Only the configured attribute is requested. With no attribute name, an empty array asks
		// the server for no attributes at all, whereas null would ask for all of them.
		if (attributeName != null)
		{
			// process search results to extract required attributes
			searchControls.setReturningAttributes(new String[] { attributeName });
		}
		else
		{
			// no attribute inquiry
			searchControls.setReturningAttributes(new String[] {});
		}
		// return the complete entry for later processing
		searchControls.setReturningObjFlag(true);
		try
		{
			final NamingEnumeration<SearchResult> results = ctx.search("", filter, searchControls);
			try
			{
				// Each matching entry adds one name. Duplicate names collapse in the set, and a
				// search with no match yields an empty set.
				while (results.hasMore())
				{
					SearchResult searchResult = results.next();
					final String group = getAttributeValue(
							searchResult, attributeName, searchResult.getNameInNamespace());
					groups.add(group);
				}
			}
			finally
			{
				// Closed in finally, so the enumeration is released even when reading a result
				// throws.
				results.close();
			}
		}
		catch (NamingException cause)
		{
			throw new AuthException(IMessageList.Messages.failed_to_find_groups_matching__0(filter), cause);
		}

		return groups;
	}

}
