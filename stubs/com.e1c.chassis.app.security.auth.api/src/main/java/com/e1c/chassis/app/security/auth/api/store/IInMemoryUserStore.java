// Stand-in for the authentication API's in-memory user store.
package com.e1c.chassis.app.security.auth.api.store;

/**
 * A user store whose users are added and removed at run time.
 */
public interface IInMemoryUserStore {

	/**
	 * @param user user name, not null or empty.
	 * @param credential credential, may be null.
	 * @return false if the user was already there with the same credential.
	 */
	boolean add(String user, String credential);

	/**
	 * @param user user name, not null or empty.
	 * @return true if the user was there.
	 */
	boolean remove(String user);
}
