/*
 * Picks the native authentication backend for the current OS and hands out authenticators wrapped
 * in OS-neutral adapters. initialize must run first: it reads the OS type from the environment,
 * then builds and initializes either the Windows SSPI factory or the Linux GSSAPI factory.
 * createAuthenticator uses that stored factory. release clears and frees it, after which
 * initialize may be called again.
 */
package com.e1c.chassis.app.security.auth.internal.os;

import com.e1c.annotations.Nonnull;
import com.e1c.chassis.app.security.auth.api.callback.internal.INativeOsAuthenticator;
import com.e1c.chassis.app.security.auth.api.callback.internal.INativeOsAuthenticatorFactory;
import com.e1c.chassis.app.security.auth.api.callback.internal.OsAuthenticationInitializationException;
import com.e1c.chassis.auth.linux.gssapi.GssApiAuthenticatorFactory;
import com.e1c.chassis.auth.win.sspi.WinAuthenticatorFactory;
import com.e1c.chassis.gears.base.GearsPreconditions;
import com.e1c.chassis.gears.env.IEnvironment;
import com.e1c.chassis.gears.env.OsType;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * Native authenticator factory bridge
 */
@ThreadSafe
public class NativeOsAuthenticatorFactory implements INativeOsAuthenticatorFactory {
    private final Object sync = new Object();
    private final IEnvironment env;
    /**
     * Holds a WinAuthenticatorFactory or a GssApiAuthenticatorFactory, and is null before
     * initialize and after release.
     */
    @GuardedBy("sync") private Object factory;

    /**
     * Constructor
     * 
     * @param env environment
     */
    public NativeOsAuthenticatorFactory(IEnvironment env) {
        this.env = env;
    }

    @Override
    public @Nonnull INativeOsAuthenticator createAuthenticator(String authScheme)
            throws OsAuthenticationInitializationException {
        Object f;
        // Only the reference is read under the lock; the authenticator is created outside it, so
        // other callers are not blocked meanwhile.
        synchronized (sync) {
            GearsPreconditions.checkState(factory != null, "Not initialized");
            f = factory;
        }
        try {
            if (f instanceof WinAuthenticatorFactory) {
                return new WinAuthenticatorAdapter(((WinAuthenticatorFactory)f).createAuthenticator(authScheme));

            } else { // Linux
                return new LinuxAuthenticatorAdapter(((GssApiAuthenticatorFactory)f).createAuthenticator(authScheme));
            }
        } catch (Exception e) {
            // Any failure during creation reaches the caller as
            // OsAuthenticationInitializationException, with the original exception as its cause.
            throw new OsAuthenticationInitializationException(e.getMessage(), e);
        }
    }

    public void initialize() throws OsAuthenticationInitializationException {
        try {
            synchronized (sync) {
                GearsPreconditions.checkState(factory == null, "Already initialized");

                OsType osType = env.getOsType();
                if (osType == OsType.WINDOWS) {
                    final WinAuthenticatorFactory win = new WinAuthenticatorFactory();
                    win.initialize();

                    // The field is set only after the native initialize succeeds, so a failed
                    // attempt leaves it null and initialize can be retried.
                    factory = win;
                } else if (osType == OsType.LINUX) {
                    final GssApiAuthenticatorFactory lin = new GssApiAuthenticatorFactory();
                    lin.initialize();

                    factory = lin;
                } else {
                    throw new OsAuthenticationInitializationException("Unsupported OS: " + osType);
                }
            }
        } catch (OsAuthenticationInitializationException e) {
            // Rethrown as is, so the unsupported-OS exception is not wrapped a second time by the
            // catch below.
            throw e;
            
        } catch (Exception e) {
            throw new OsAuthenticationInitializationException(e.getMessage(), e);
        }
    }

    public void release() {
        Object f;
        // Setting the field to null under the lock means a second release finds null and does
        // nothing; the native release runs after the lock is let go.
        synchronized (sync) {
            f = factory;
            factory = null;
        }
        if (f != null) {
            if (f instanceof WinAuthenticatorFactory) {
                ((WinAuthenticatorFactory)f).release();
            } else if (f instanceof GssApiAuthenticatorFactory) {
                ((GssApiAuthenticatorFactory)f).release();
            }
        }
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("NativeOsAuthenticatorFactory [");
        sb.append("factory=[");
        sb.append(factory);
        sb.append(']');
        sb.append(']');
        return sb.toString();
    }
}
