package com.e1c.chassis.app.security.auth.internal.login;

import com.e1c.chassis.app.security.auth.config.AuthDomainConfig;
import com.e1c.chassis.app.security.auth.config.AuthenticatorConfig;
import com.e1c.chassis.app.security.auth.config.StoreConfig;
import com.e1c.chassis.app.security.auth.internal.AuthException;

/**
 * Managed authentication configuration used in authentication LoginModule.
 * <p>
 * Managed configuration used to configure stores, authenticators and security domains which
 * are managed by authentication LoginModule
 * </p>
 *
 * @see AuthenticatorConfig
 * @see AuthDomainConfig
 */
public interface IManagedConfiguration {
    /**
     * Create or update authenticator configuration.
     *
     * @param authenticatorConfig authenticator configuration
     *
     * @throws AuthException thrown if failed to create or update authenticator
     */
    void createOrUpdateAuthenticator(AuthenticatorConfig authenticatorConfig) throws AuthException;

    /**
     * Create or update security domain configuration.
     *
     * @param authDomainConfig authentication domain configuration
     */
    void createOrUpdateSecurityDomain(AuthDomainConfig authDomainConfig);

    /**
     * Create or update store configuration.
     *
     * @param config authentication domain store configuration
     *
     * @throws AuthException thrown if failed to create store
     */
    void createOrUpdateStore(StoreConfig config) throws AuthException;

    /**
     * Refreshes store.
     *
     * @param storeName Name of the store to refresh.
     *
     * @throws AuthException thrown if failed to refresh store
     */
    void refreshStore(String storeName) throws AuthException;

    /**
     * Remove authenticator.
     */
    void removeAuthenticator(String authenticatorName);

    /**
     * Remove security domain.
     */
    void removeSecurityDomain(String securityDomainName);

    /**
     * Remove store.
     */
    void removeStore(String storeName);
}
