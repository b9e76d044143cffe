package com.e1c.chassis.app.security.auth.internal.store;

/**
 * Told of the stores that the store facade creates and releases, e.g. to fill an in-memory user
 * store through IInMemoryUserStore.
 */
public interface IStoreLifecycleListener
{

	void afterNewStoreCreated(String name, IStore store);

	void beforeStoreReleased(String name, IStore store);

	static IStoreLifecycleListener doNothingListener()
	{
		return new IStoreLifecycleListener()
		{

			@Override
			public void afterNewStoreCreated(String name, IStore store)
			{
			}

			@Override
			public void beforeStoreReleased(String name, IStore store)
			{
			}
		};
	}

}
