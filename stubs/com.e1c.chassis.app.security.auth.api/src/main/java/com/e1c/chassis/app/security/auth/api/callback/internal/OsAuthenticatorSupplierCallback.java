// Stand-in for the authentication API's OS authenticator supplier callback.
package com.e1c.chassis.app.security.auth.api.callback.internal;

import java.util.function.Supplier;

import javax.security.auth.callback.Callback;

/**
 * Hands the handler a supplier that creates a new native OS authenticator.
 */
public class OsAuthenticatorSupplierCallback implements Callback {

	private final Supplier<INativeOsAuthenticator> authenticatorSupplier;

	public OsAuthenticatorSupplierCallback(Supplier<INativeOsAuthenticator> authenticatorSupplier) {
		this.authenticatorSupplier = authenticatorSupplier;
	}

	public Supplier<INativeOsAuthenticator> getAuthenticatorSupplier() {
		return authenticatorSupplier;
	}

}
