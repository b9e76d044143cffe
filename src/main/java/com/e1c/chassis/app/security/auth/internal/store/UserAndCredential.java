/*
 * Immutable holder for a user name, an optional credential and the parameters describing how that
 * credential is stored, which default to plain text. toString prints any non-null credential as
 * "***", so the credential text never appears in the string.
 */
package com.e1c.chassis.app.security.auth.internal.store;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;

public class UserAndCredential
{

	private final String user;
	private final String credential;
	private final ICredentialsStoreParameters storeParameters;

	public UserAndCredential(String user, @Nullable String credential)
	{
		this.user = user;
		this.credential = credential;
		// plain text is default
		this.storeParameters = ICredentialsStoreParameters.ofPlainText();
	}

	/**
	 * Passing null parameters gives the same result as the two-argument constructor.
	 */
	public UserAndCredential(
			String user,
			@Nullable String credential,
			@Nullable ICredentialsStoreParameters storeParameters)
	{
		this.user = user;
		this.credential = credential;
		// plain text is default
		this.storeParameters = storeParameters == null
				? ICredentialsStoreParameters.ofPlainText()
						: storeParameters;
	}

	@Nullable
	public String getCredential()
	{
		return this.credential;
	}

	public String getUser()
	{
		return this.user;
	}

	@Nonnull
	public ICredentialsStoreParameters getCredentialsStoreParameters()
	{
		return this.storeParameters;
	}

	@Override
	public String toString()
	{
		final StringBuilder builder = new StringBuilder();
		builder.append("UserAndCredential [");
		builder.append("user=[").append(user).append(']');
		// A null credential is shown as "null", so the output still tells whether a credential
		// exists.
		builder.append(", credential=[").append(credential == null ? "null" : "***").append(']');
		builder.append(", storeParameters=[").append(storeParameters).append(']');
		builder.append(']');

		return builder.toString();
	}

}
