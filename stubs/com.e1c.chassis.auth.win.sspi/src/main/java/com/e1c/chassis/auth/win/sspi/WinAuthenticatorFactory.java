// Stand-in for the native SSPI acceptor library, handing on to the GSSAPI stand-in (keytab via KRB5_KTNAME).
package com.e1c.chassis.auth.win.sspi;

import com.e1c.chassis.auth.linux.gssapi.GssApiAuthenticationServerException;
import com.e1c.chassis.auth.linux.gssapi.GssApiAuthenticatorFactory;

/**
 * Makes one {@link IWinSspiAuthenticator} per client exchange. There is no SSPI here: the work is
 * done by a {@link GssApiAuthenticatorFactory}, so the acceptor is set up from a keytab exactly as
 * on Linux.
 */
public class WinAuthenticatorFactory {
	private final GssApiAuthenticatorFactory delegate = new GssApiAuthenticatorFactory();

	/**
	 * Creates a factory that is not yet initialized.
	 */
	public WinAuthenticatorFactory() {
	}

	/**
	 * Readies the acceptor.
	 *
	 * @throws WinAuthenticationServerException if the acceptor cannot be readied
	 * @throws IllegalStateException if already initialized
	 */
	public void initialize() throws WinAuthenticationServerException {
		try {
			delegate.initialize();
		} catch (GssApiAuthenticationServerException e) {
			throw new WinAuthenticationServerException(e.getMessage(), e);
		}
	}

	/**
	 * Creates the authenticator for one client exchange.
	 *
	 * @param authScheme the authentication scheme, e.g. {@code Negotiate}
	 * @return a new authenticator
	 * @throws IllegalStateException if not initialized
	 */
	public IWinSspiAuthenticator createAuthenticator(String authScheme) {
		return new WinSspiAuthenticator(delegate.createAuthenticator(authScheme));
	}

	/**
	 * Drops the acceptor. Does nothing if not initialized.
	 */
	public void release() {
		delegate.release();
	}

	@Override
	public String toString() {
		return "WinAuthenticatorFactory [" + delegate + ']'; //$NON-NLS-1$
	}
}
