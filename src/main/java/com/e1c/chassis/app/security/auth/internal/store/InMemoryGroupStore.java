package com.e1c.chassis.app.security.auth.internal.store;

import java.util.Set;

/**
 * A group store that nothing fills: every user is in no group.
 */
class InMemoryGroupStore extends AbstractStore implements IGroupStore
{

	@Override
	public Set<String> getGroups(String user)
	{
		return lockTemplate.executeWithReadLock((unused) -> {
			checkNotReleased();
			return Set.of();
		});
	}

}
