package com.e1c.chassis.app.security.auth.internal.login;

/**
 * Login configuration interface.
 * <p>
 * This interface implemented by authentication configuration in domain configuration management.
 * </p>
 */
public interface ILoginConfiguration {
}
