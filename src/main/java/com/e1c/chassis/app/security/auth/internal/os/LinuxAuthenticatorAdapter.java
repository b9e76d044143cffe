/*
 * Wraps a GSSAPI authenticator so it can be used through the OS-neutral INativeOsAuthenticator
 * interface. Every call goes straight to the wrapped instance. Only authenticate adds logic: it
 * turns the GSSAPI server exception into OsAuthenticationServerException, keeping the same message
 * and the original as its cause.
 */
package com.e1c.chassis.app.security.auth.internal.os;

import com.e1c.annotations.Nonnull;
import com.e1c.chassis.app.security.auth.api.callback.internal.INativeOsAuthenticator;
import com.e1c.chassis.app.security.auth.api.callback.internal.OsAuthenticationServerException;
import com.e1c.chassis.auth.linux.gssapi.GssApiAuthenticationServerException;
import com.e1c.chassis.auth.linux.gssapi.IGssApiAuthenticator;

import java.util.Optional;

/**
 * Adapter for GSSAPI authenticators
 */
class LinuxAuthenticatorAdapter implements INativeOsAuthenticator {
    private final IGssApiAuthenticator adaptee;

    /**
     * Adapt GSSAPI authenticators
     * 
     * @param adaptee GSSAPI authenticators
     */
    LinuxAuthenticatorAdapter(IGssApiAuthenticator adaptee) {
        this.adaptee = adaptee;
    }

    /**
     * Releases the wrapped authenticator, which is the only resource this adapter holds.
     */
    public void close() {
        adaptee.release();
    }

    /**
     * Passes the client token through unchanged and returns the wrapped authenticator's answer;
     * the adapter keeps no state of its own between rounds.
     */
    @Override
    public boolean authenticate(byte[] clientToken) throws OsAuthenticationServerException {
        try {
            return adaptee.authenticate(clientToken);
        } catch (GssApiAuthenticationServerException e) {
            // Callers handle only the OS-neutral exception type, and the original GSSAPI exception
            // stays reachable as the cause.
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
        // The output reads AuthenticatorAdapter [adaptee=[...]], the same prefix the Windows
        // adapter uses, so only the adaptee's own string tells them apart.
        final StringBuilder sb = new StringBuilder("AuthenticatorAdapter [");
        sb.append("adaptee=[");
        sb.append(adaptee);
        sb.append(']');
        sb.append(']');
        return sb.toString();
    }
}
