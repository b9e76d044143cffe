/*
 * Holds named authentication stores in a map guarded by a read-write lock and routes user and
 * group lookups to them by store name. New stores are built by an IStoreFactory and initialized
 * outside the lock, then published under the write lock. A replaced or removed store is first
 * taken out of the map; only afterwards, outside the lock, is it announced to the listener and
 * released. Lookups and refresh hold the read lock for the whole store call, so a store cannot
 * leave the map while it is in use.
 */
package com.e1c.chassis.app.security.auth.internal.store;

import com.e1c.annotations.Nullable;
import com.e1c.chassis.app.security.auth.config.StoreConfig;
import com.e1c.chassis.app.security.auth.internal.AuthException;
import com.e1c.chassis.app.security.ssl.api.ISslContextFactory;
import com.e1c.chassis.gears.concurrent.ReadWriteLockTemplate;
import com.e1c.chassis.gears.string.IResolver;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class StoreFacade implements IStoreFacade
{

	private final ReadWriteLockTemplate template;
	private final Map<String, IStore> storeMap;
	private final IStoreFactory factory;
	private final IStoreLifecycleListener listener;

	{
		// The initializer runs before either constructor, so both get their own lock and an empty
		// map.
		this.template = new ReadWriteLockTemplate(new ReentrantReadWriteLock());
		this.storeMap = new HashMap<>();
	}

	private StoreFacade(StoreFactory factory, @Nullable IStoreLifecycleListener listener)
	{
		this.factory = factory;
		// A null listener is replaced by a do-nothing one, so later calls need no null checks.
		this.listener = listener == null ? IStoreLifecycleListener.doNothingListener() : listener;
	}

	StoreFacade(IStoreFactory factory)
	{
		this.factory = factory;
		this.listener = IStoreLifecycleListener.doNothingListener();
	}

	public static StoreFacade newInstance(IResolver resolver,
			ISslContextFactory sslContextFactory,
			@Nullable IStoreLifecycleListener listener)
	{
		return new StoreFacade(new StoreFactory(resolver, sslContextFactory), listener);
	}

	@Override
	public void createOrUpdate(StoreConfig config) throws AuthException
	{
		// construct
		final IStore newStore = factory.newStore(config);
		// initialize
		newStore.initialize();

		// fire 'new store created' event
		this.listener.afterNewStoreCreated(config.getName(), newStore);

		// put returns the store previously registered under the same name, or null when the name
		// is new.
		final IStore oldStore = template.executeWithWriteLock((unused) -> storeMap.put(config.getName(), newStore));

		if (oldStore != null)
		{
			// fire 'store released' event
			this.listener.beforeStoreReleased(config.getName(), oldStore);
			oldStore.release();
		}

	}

	@Override
	public UserAndCredential findUser(String storeName, String userName) throws AuthException
	{
		return template.executeWithReadLock((unused)->
		{
			final IStore store = storeMap.get(storeName);
			// instanceof is false for null, so a missing name and a store of the wrong kind
			// produce the same error.
			if (!(store instanceof IUserStore))
				throw new AuthException(IMessageList.Messages.store__0__not_found_or_invalid(storeName));

			return ((IUserStore)store).findUser(userName);
		});
	}

	@Override
	public Set<String> getGroups(String storeName, String user) throws AuthException
	{
		return template.executeWithReadLock((unused)->
		{
			final IStore store = storeMap.get(storeName);
			if (!(store instanceof IGroupStore))
				throw new AuthException(IMessageList.Messages.store__0__not_found_or_invalid(storeName));

			return ((IGroupStore)store).getGroups(user);
		});
	}

	@Override
	public void refresh(String name) throws AuthException
	{
		// The read lock suffices because the map is not changed, and it keeps the store from being
		// removed while it refreshes.
		template.executeWithReadLock((unused)->
		{
			final IStore store = storeMap.get(name);
			if (store == null)
				throw new AuthException(IMessageList.Messages.store__0__not_found_or_invalid(name));

			store.refresh();
			return null;
		});
	}

	@Override
	public void remove(String name)
	{
		// The store is released only after the write lock is dropped; removing an unknown name
		// does nothing.
		final IStore store = this.template.executeWithWriteLock((unused) -> this.storeMap.remove(name));
		
		if (store != null)
		{
			// fire 'store released' event
			this.listener.beforeStoreReleased(name, store);
			store.release();
		}
	}

}
