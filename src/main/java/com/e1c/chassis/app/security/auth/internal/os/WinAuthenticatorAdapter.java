/*
 * Wraps a Windows SSPI authenticator behind the OS-neutral INativeOsAuthenticator interface and
 * forwards each call unchanged to the wrapped instance. Only authenticate adds logic: it rethrows
 * the SSPI server exception as OsAuthenticationServerException, which keeps the message and
 * carries the original as its cause.
 */
package com.e1c.chassis.app.security.auth.internal.os;

import com.e1c.annotations.Nonnull;
import com.e1c.chassis.app.security.auth.api.callback.internal.INativeOsAuthenticator;
import com.e1c.chassis.app.security.auth.api.callback.internal.OsAuthenticationServerException;
import com.e1c.chassis.auth.win.sspi.IWinSspiAuthenticator;
import com.e1c.chassis.auth.win.sspi.WinAuthenticationServerException;

import java.util.Optional;

/**
 * Adapter for WinSSPI authenticators
 */
class WinAuthenticatorAdapter implements INativeOsAuthenticator {
    private final IWinSspiAuthenticator adaptee;

    /**
     * Adapt WinSSPI authenticators
     * 
     * @param adaptee WinSSPI authenticators
     */
    WinAuthenticatorAdapter(IWinSspiAuthenticator adaptee) {
        this.adaptee = adaptee;
    }

    /**
     * Releases the wrapped SSPI authenticator, the only resource this adapter holds.
     */
    public void close() {
        adaptee.release();
    }

    /**
     * Hands the client token straight to the SSPI authenticator; this adapter keeps no state of
     * its own between calls.
     */
    @Override
    public boolean authenticate(byte[] clientToken) throws OsAuthenticationServerException {
        try {
            return adaptee.authenticate(clientToken);
        } catch (WinAuthenticationServerException e) {
            // Translates the platform exception, so callers catch one exception type whatever the
            // OS.
            throw new OsAuthenticationServerException(e.getMessage(), e);
        }
    }

    @Override
    public boolean isAuthenticated() {
        return adaptee.isAuthenticated();
    }

    @Override
    public boolean isAuthenticationError() {
        return adaptee.isAuthenticationError();
    }

    @Override
    public boolean isClientError() {
        return adaptee.isClientError();
    }

    @Override
    public @Nonnull Optional<byte[]> getServerToken() {
        return adaptee.getServerToken();
    }

    @Override
    public @Nonnull String getErrorText() {
        return adaptee.getErrorText();
    }

    @Override
    public @Nonnull String getClientFqn() {
        return adaptee.getClientFqn();
    }

    public @Nonnull String getAuthScheme() {
        return adaptee.getAuthScheme();
    }

    @Override
    public String toString() {
        // Uses the same label as the Linux adapter, so only the adaptee's own string shows which
        // backend is wrapped.
        final StringBuilder sb = new StringBuilder("AuthenticatorAdapter [");
        sb.append("adaptee=[");
        sb.append(adaptee);
        sb.append(']');
        sb.append(']');
        return sb.toString();
    }
}
