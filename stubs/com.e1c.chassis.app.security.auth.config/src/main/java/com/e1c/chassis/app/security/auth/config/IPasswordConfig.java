// Stand-in for the authentication configuration's password config type.
package com.e1c.chassis.app.security.auth.config;

/**
 * How a name-password authenticator compares passwords.
 */
public interface IPasswordConfig {
}
