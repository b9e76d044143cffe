package com.e1c.chassis.app.security.auth.internal;

/**
 * The system defined names for configurations.
 *
 */
public final class ConfigNames {

    /**
     * Holds constants only and is never instantiated.
     */
    private ConfigNames() {
    }

    /**
     * The default name for the authentication configuration.
     *
     * use {@link com.e1c.chassis.app.security.auth.config.AuthConfig} to
     * get appropriate configurator
     *
     */
    public static final String DEFAULT = "authentication";
}
