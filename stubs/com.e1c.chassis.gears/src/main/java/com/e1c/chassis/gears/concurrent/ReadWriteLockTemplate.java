// Stand-in for the host framework's read/write lock helper.
package com.e1c.chassis.gears.concurrent;

import java.util.Objects;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.function.Function;

/**
 * Runs code while holding the read or the write lock of a {@link ReadWriteLock}.
 */
public class ReadWriteLockTemplate {

	private final ReadWriteLock lock;

	public ReadWriteLockTemplate(ReadWriteLock lock) {
		this.lock = Objects.requireNonNull(lock, "lock");
	}

	/**
	 * Applies the action while holding the read lock, which is passed to it.
	 */
	public <R> R executeWithReadLock(Function<Lock, R> action) {
		return execute(lock.readLock(), action);
	}

	/**
	 * Applies the action while holding the write lock, which is passed to it.
	 */
	public <R> R executeWithWriteLock(Function<Lock, R> action) {
		return execute(lock.writeLock(), action);
	}

	private static <R> R execute(Lock held, Function<Lock, R> action) {
		held.lock();
		try {
			return action.apply(held);
		} finally {
			held.unlock();
		}
	}
}
