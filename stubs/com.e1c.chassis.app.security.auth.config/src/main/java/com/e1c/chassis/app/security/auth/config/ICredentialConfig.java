// Stand-in for the authentication configuration's credential config type.
package com.e1c.chassis.app.security.auth.config;

/**
 * How a file user store keeps credentials.
 */
public interface ICredentialConfig {
}
