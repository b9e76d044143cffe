/*
 * Keeps user names with optional credentials in an in-memory map. Lookups run under the read lock
 * of the inherited lockTemplate. Add, remove and clear run under its exclusive write lock. Each
 * public method delegates to a private do* step that calls checkNotReleased before touching the
 * map, so every map access happens inside a lock. A user may be stored with a null credential, and
 * findUser then reports a UserAndCredential whose credential is null.
 */
package com.e1c.chassis.app.security.auth.internal.store;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.e1c.chassis.app.security.auth.api.store.IInMemoryUserStore;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
class InMemoryUserStore extends AbstractStore implements IUserStore, IInMemoryUserStore
{

	/**
	 * Keys are never null or empty because add and remove reject such names; values may be null.
	 */
	private final Map<String, String> userToItsCredential;

	{
		userToItsCredential = new HashMap<>();
	}

	@Override
	@Nullable
	public UserAndCredential findUser(String name)
	{
		return lockTemplate.executeWithReadLock((unused) -> {
			checkNotReleased();
			return doFindUser(name);
		});
	}

	@Nonnull
	public Set<String> getAllUsers()
	{
		return lockTemplate.executeWithReadLock((unused) -> {
			checkNotReleased();
			// Returns an immutable snapshot, so callers can iterate it after the read lock is
			// released.
			return Set.copyOf(userToItsCredential.keySet());
		});
	}

	public boolean add(String user, @Nullable String credential)
	{
		// Validation runs before any lock is taken, so a bad name fails fast without touching the
		// map.
		if (user == null || user.isEmpty())
		{
			throw new IllegalArgumentException("user must not be null or empty");
		}

		return lockTemplate.executeWithWriteLock((unused) -> doAdd(user, credential));
	}

	public boolean remove(String user)
	{
		if (user == null || user.isEmpty())
		{
			throw new IllegalArgumentException("user must not be null or empty");
		}
		return lockTemplate.executeWithWriteLock((unused) -> doRemove(user));
	}

	public void removeAll()
	{
		lockTemplate.executeWithWriteLock((unused) -> doRemoveAll());
	}

	@Nonnull
	private Boolean doAdd(String user, @Nullable String credential)
	{
		checkNotReleased();
		// The result is false only when the same user already maps to an equal credential. For
		// example, add("a","x") twice returns true and then false, while a later add("a","y")
		// returns true and replaces "x".
		final boolean contained = userToItsCredential.containsKey(user)
				&& areStringsEqual(userToItsCredential.get(user), credential);
		userToItsCredential.put(user, credential);
		return !contained;
	}

	@Nonnull
	private Boolean doRemove(String user)
	{
		checkNotReleased();
		// Returns whether the user was present, so removing an unknown user gives false and
		// changes nothing.
		final boolean contained = this.userToItsCredential.containsKey(user);
		this.userToItsCredential.remove(user);
		return contained;
	}

	@Nonnull
	private Boolean doRemoveAll()
	{
		checkNotReleased();
		userToItsCredential.clear();
		return true;
	}

	@Nullable
	private UserAndCredential doFindUser(String name)
	{
		checkNotReleased();

		// get alone cannot tell a user with a null credential from an absent one, hence the
		// containsKey check below. A null name finds nothing, since no null key is ever stored.
		final String credential = this.userToItsCredential.get(name);
		if (credential != null)
		{
			// user with credentials exists 
			return new UserAndCredential(name, credential);
		}

		if (this.userToItsCredential.containsKey(name))
		{
			// user without credentials exists
			return new UserAndCredential(name, null);
		}

		return null;
	}

	boolean areStringsEqual(String a, String b)
	{
		// Null-safe equality: two nulls are equal, and null never equals a non-null value.
		if (a == null)
		{
			return b == null;
		}
		else
		{
			return a.equals(b);
		}
	}

}
