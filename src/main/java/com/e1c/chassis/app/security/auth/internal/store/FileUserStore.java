package com.e1c.chassis.app.security.auth.internal.store;

import com.e1c.annotations.Nullable;
import com.e1c.chassis.app.security.auth.internal.AuthException;

import java.util.HashMap;
import java.util.Map;

/**
 * Users of a file, loaded on initialize and loaded again on refresh. Credentials are kept as
 * the file holds them.
 */
class FileUserStore extends AbstractStore implements IUserStore
{

	private static final IPasswordDecoder AS_WRITTEN = (credential) -> credential;

	private final IFileUserLoader loader;
	private final ICredentialsStoreParameters storeParameters;
	private Map<String, String> userToItsCredential = Map.of();

	FileUserStore(IFileUserLoader loader, ICredentialsStoreParameters storeParameters)
	{
		this.loader = loader;
		this.storeParameters = storeParameters;
	}

	@Override
	public void refresh() throws AuthException
	{
		// the file is read outside the lock, so lookups go on with the old content meanwhile
		final Map<String, String> map = new HashMap<>();
		loader.load(map, AS_WRITTEN);
		lockTemplate.executeWithWriteLock((unused) -> {
			checkNotReleased();
			return userToItsCredential = map;
		});
	}

	@Override
	@Nullable
	public UserAndCredential findUser(String name) throws AuthException
	{
		return lockTemplate.executeWithReadLock((unused) -> {
			checkNotReleased();
			if (!userToItsCredential.containsKey(name))
			{
				return null;
			}
			return new UserAndCredential(name, userToItsCredential.get(name), storeParameters);
		});
	}

}
