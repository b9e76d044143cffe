package com.e1c.chassis.app.security.auth.internal.login;

import javax.security.auth.login.AppConfigurationEntry;

/**
 * Managed configuration delegate interface.
 * <p>
 * This interface implemented by classes to which managed configuration
 * delegates its operations.
 * </p>
 *
 * @see ManagedConfiguration
 */
interface IManagedConfigurationDelegate extends IManagedConfiguration {
    /**
     * Get {@link AppConfigurationEntry} array by name.
     * <p>
     * Authentication context get application configuration entry by name.
     * The name is security domain name
     * </p>
     *
     * @param name security domain name
     *
     * @return application configuration entries
     */
    AppConfigurationEntry[] getAppConfigurationEntry(String name);

    /**
     * Release resources.
     */
    void release();
}
