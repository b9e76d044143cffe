package com.e1c.chassis.app.security.auth.internal.authenticator;

import com.e1c.annotations.Nonnull;
import com.e1c.chassis.app.security.auth.config.AuthenticatorConfig;
import com.e1c.chassis.app.security.auth.internal.AuthException;

/**
 * Builds one authenticator per configuration.
 */
interface IAuthenticatorFactory {

  /**
   * Create a new authenticator.
   * @param config an authenticator configuration.
   * @return a new authenticator.
   */
  @Nonnull
  IAuthenticator newAuthenticator(@Nonnull AuthenticatorConfig config) throws AuthException;

  /**
   * Release a resource.
   */
  void release();

}
