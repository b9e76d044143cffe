package com.e1c.chassis.app.security.auth.internal.store;

import com.e1c.annotations.Nullable;
import com.e1c.chassis.app.security.auth.config.StoreConfig;
import com.e1c.chassis.app.security.auth.internal.AuthException;

import java.util.Set;

/**
 * Keeps stores by name. Authenticators read users and groups through it.
 */
public interface IStoreFacade
{

	/**
	 * Creates and initializes a store, replacing and releasing any store with the same name.
	 */
	void createOrUpdate(StoreConfig config) throws AuthException;

	/**
	 * @throws AuthException if the store is missing or is not a user store.
	 */
	@Nullable
	UserAndCredential findUser(String storeName, String userName) throws AuthException;

	/**
	 * @throws AuthException if the store is missing or is not a group store.
	 */
	Set<String> getGroups(String storeName, String user) throws AuthException;

	/**
	 * Reloads the store's content.
	 */
	void refresh(String name) throws AuthException;

	/**
	 * Removes and releases the store; an unknown name does nothing.
	 */
	void remove(String name);

}
