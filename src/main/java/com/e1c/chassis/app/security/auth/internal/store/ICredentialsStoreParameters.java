package com.e1c.chassis.app.security.auth.internal.store;

/**
 * How a user store keeps its credentials: as plain text or as a digest.
 */
public interface ICredentialsStoreParameters
{

	static ICredentialsStoreParameters ofPlainText()
	{
		return new PlainTextCredentialsStoreParameters();
	}

	static ICredentialsStoreParameters ofDigest(String algorithm)
	{
		return new Digest(algorithm);
	}

	/**
	 * Credentials kept as digests made with the algorithm.
	 */
	record Digest(String algorithm) implements ICredentialsStoreParameters
	{
	}

}
