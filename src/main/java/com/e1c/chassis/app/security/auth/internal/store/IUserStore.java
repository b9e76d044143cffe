package com.e1c.chassis.app.security.auth.internal.store;

import com.e1c.annotations.Nullable;
import com.e1c.chassis.app.security.auth.internal.AuthException;

interface IUserStore extends IStore
{

	/**
	 * @return the user and its credential, or null when the store has no such user.
	 */
	@Nullable
	UserAndCredential findUser(String name) throws AuthException;

}
