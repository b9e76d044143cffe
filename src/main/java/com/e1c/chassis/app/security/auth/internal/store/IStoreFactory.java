package com.e1c.chassis.app.security.auth.internal.store;

import com.e1c.chassis.app.security.auth.config.StoreConfig;
import com.e1c.chassis.app.security.auth.internal.AuthException;

/**
 * Builds one store per configuration. The store is not initialized; that is left to the caller.
 */
interface IStoreFactory
{

	IStore newStore(StoreConfig config) throws AuthException;

}
