package com.e1c.chassis.app.security.auth.internal.store;

import com.e1c.chassis.app.security.auth.internal.AuthException;

/**
 * A store that the store facade keeps by name. After release every other call fails.
 */
public interface IStore
{

	void initialize() throws AuthException;

	void refresh() throws AuthException;

	void release();

}
