// Stand-in for the authentication API's OS authenticator provider callback.
package com.e1c.chassis.app.security.auth.api.callback.internal;

import javax.security.auth.callback.Callback;

/**
 * Asks the handler for the connection's native OS authenticator and the client's token.
 */
public class OsAuthenticatorProviderCallback implements Callback {

	private INativeOsAuthenticator auth;
	private byte[] clientToken;

	public INativeOsAuthenticator getAuth() {
		return auth;
	}

	public void setAuth(INativeOsAuthenticator auth) {
		this.auth = auth;
	}

	public byte[] getClientToken() {
		return clientToken;
	}

	public void setClientToken(byte[] clientToken) {
		this.clientToken = clientToken;
	}

}
