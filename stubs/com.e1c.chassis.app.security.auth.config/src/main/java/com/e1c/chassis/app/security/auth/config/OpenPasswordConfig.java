// Stand-in for the authentication configuration's open password config.
package com.e1c.chassis.app.security.auth.config;

/**
 * Passwords and credentials kept as plain text.
 */
public class OpenPasswordConfig implements IPasswordConfig, ICredentialConfig {

}
