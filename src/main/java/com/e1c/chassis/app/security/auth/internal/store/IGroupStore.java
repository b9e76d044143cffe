package com.e1c.chassis.app.security.auth.internal.store;

import com.e1c.chassis.app.security.auth.internal.AuthException;

import java.util.Set;

interface IGroupStore extends IStore
{

	/**
	 * @return the names of the user's groups, empty for a user in no group.
	 */
	Set<String> getGroups(String user) throws AuthException;

}
