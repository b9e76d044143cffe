/*
 * Holds a map from user to group names that each refresh swaps in whole, while getGroups reads the
 * current map under the read lock.
 */
package com.e1c.chassis.app.security.auth.internal.store;

import com.e1c.chassis.app.security.auth.internal.AuthException;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Groups of a file, loaded on initialize and loaded again on refresh.
 */
class FileGroupStore extends AbstractStore implements IGroupStore
{

	private final IFileGroupLoader loader;
	/**
	 * Empty until initialize runs refresh, so earlier lookups find no groups.
	 */
	private Map<String, Set<String>> userToItsGroups = Map.of();

	FileGroupStore(IFileGroupLoader loader)
	{
		this.loader = loader;
	}

	@Override
	public void refresh() throws AuthException
	{
		final Map<String, Set<String>> map = new HashMap<>();
		// Loads outside the lock; if loading throws, the old map stays.
		loader.load(map);
		lockTemplate.executeWithWriteLock((unused) -> {
			checkNotReleased();
			return userToItsGroups = map;
		});
	}

	@Override
	public Set<String> getGroups(String user) throws AuthException
	{
		return lockTemplate.executeWithReadLock((unused) -> {
			checkNotReleased();
			// an unknown user has no groups
			return userToItsGroups.getOrDefault(user, Set.of());
		});
	}

}
