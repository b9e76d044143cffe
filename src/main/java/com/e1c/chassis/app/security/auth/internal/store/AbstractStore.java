package com.e1c.chassis.app.security.auth.internal.store;

import com.e1c.chassis.app.security.auth.internal.AuthException;
import com.e1c.chassis.gears.concurrent.ReadWriteLockTemplate;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Reads run under the read lock, changes under the write lock. A store loads its content on
 * initialize as on refresh. After release every call that checks the state throws
 * IllegalStateException.
 */
abstract class AbstractStore implements IStore
{

	protected final ReadWriteLockTemplate lockTemplate = new ReadWriteLockTemplate(new ReentrantReadWriteLock());

	private boolean released;

	@Override
	public void initialize() throws AuthException
	{
		refresh();
	}

	@Override
	public void refresh() throws AuthException
	{
	}

	@Override
	public void release()
	{
		lockTemplate.executeWithWriteLock((unused) -> released = true);
	}

	protected void checkNotReleased() throws IllegalStateException
	{
		if (released)
		{
			throw new IllegalStateException("Store is released");
		}
	}

}
