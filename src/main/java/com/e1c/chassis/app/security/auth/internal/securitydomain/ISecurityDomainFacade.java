package com.e1c.chassis.app.security.auth.internal.securitydomain;

import com.e1c.chassis.app.security.auth.config.AuthDomainConfig;

import java.security.Principal;
import java.util.Set;

import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;

/**
 * Keeps security domains by name. createOrUpdate replaces any domain with the same name, so later
 * logins use the new configuration. remove makes that name fail in authenticate with
 * LoginException.
 */
public interface ISecurityDomainFacade {
    /**
     * Log in the specified account
     *
     * @param appName     security domain name
     * @param handler     will be called by authenticator to obtain any needed parameters, such us login,
     *                    password etc.
     * @return the set of the {@link java.security.Principal Principal}s
     * @throws LoginException if security domain with the specified {@code appName} is not found or no authenticator
     *                        can use the specified {@code handler}. Might also be thrown by an authenticator.
     */
    Set<Principal> authenticate(String appName, CallbackHandler handler)
            throws LoginException;

    /**
     * Creates new security domain with the specified {@code config} or updates an existing one with the
     * same name.
     *
     * @param config security domain configuration
     */
    void createOrUpdate(AuthDomainConfig config);

    /**
     * Removes the specified security domain from this facade
     * <p>If no such exists, does nothing.
     *
     * @param appName     security domain name
     */
    void remove(String appName);
}
