// Stand-in for the native SSPI acceptor library's per-exchange authenticator, handing on to the GSSAPI stand-in.
package com.e1c.chassis.auth.win.sspi;

import java.util.Optional;

import com.e1c.chassis.auth.linux.gssapi.GssApiAuthenticationServerException;
import com.e1c.chassis.auth.linux.gssapi.IGssApiAuthenticator;

/**
 * Wraps an {@link IGssApiAuthenticator}, translating its server exception.
 */
final class WinSspiAuthenticator implements IWinSspiAuthenticator {
	private final IGssApiAuthenticator delegate;

	WinSspiAuthenticator(IGssApiAuthenticator delegate) {
		this.delegate = delegate;
	}

	@Override
	public boolean authenticate(byte[] clientToken) throws WinAuthenticationServerException {
		try {
			return delegate.authenticate(clientToken);
		} catch (GssApiAuthenticationServerException e) {
			throw new WinAuthenticationServerException(e.getMessage(), e);
		}
	}

	@Override
	public boolean isAuthenticated() {
		return delegate.isAuthenticated();
	}

	@Override
	public boolean isAuthenticationError() {
		return delegate.isAuthenticationError();
	}

	@Override
	public boolean isClientError() {
		return delegate.isClientError();
	}

	@Override
	public Optional<byte[]> getServerToken() {
		return delegate.getServerToken();
	}

	@Override
	public String getErrorText() {
		return delegate.getErrorText();
	}

	@Override
	public String getClientFqn() {
		return delegate.getClientFqn();
	}

	@Override
	public String getAuthScheme() {
		return delegate.getAuthScheme();
	}

	@Override
	public void release() {
		delegate.release();
	}

	@Override
	public String toString() {
		return "WinSspiAuthenticator [" + delegate + ']'; //$NON-NLS-1$
	}
}
