// Stand-in for the authentication API's OS server token callback.
package com.e1c.chassis.app.security.auth.api.callback.internal;

import javax.security.auth.callback.Callback;

/**
 * Hands the handler the server token to send to the client; it may be null.
 */
public class OsAuthServerTokenSupplierCallback implements Callback {

	private final byte[] serverToken;

	public OsAuthServerTokenSupplierCallback(byte[] serverToken) {
		this.serverToken = serverToken;
	}

	public byte[] getServerToken() {
		return serverToken;
	}

}
