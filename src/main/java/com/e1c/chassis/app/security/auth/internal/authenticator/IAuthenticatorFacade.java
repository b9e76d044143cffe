package com.e1c.chassis.app.security.auth.internal.authenticator;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.e1c.chassis.app.security.auth.config.AuthenticatorConfig;
import com.e1c.chassis.app.security.auth.internal.AuthException;

import java.security.Principal;
import java.util.Set;

import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;

/**
 * The package's entry point. Authenticators are addressed by authenticator name.
 */
public interface IAuthenticatorFacade {

  /**
   * Authenticate a principal.
   * @param authenticatorName an authenticator name.
   * @param callbackHandler a callback handler to make a callback and obtain the source data.
   * @return a set of principals associated with the user.
   * @throws LoginException if fails.
   * @throws UnsupportedCallbackException if the callback is not supported.
   */
  @Nullable
  Set<Principal> authenticate(@Nonnull String authenticatorName, @Nonnull CallbackHandler callbackHandler)
      throws UnsupportedCallbackException, LoginException;

  /**
   * Create or update an authenticator.
   * @param authenticatorConfig an authenticator configuration.
   * @throws AuthException if not able to create/update an authenticator.
   */
  void createOrUpdate(@Nonnull AuthenticatorConfig authenticatorConfig) throws AuthException;

  /**
   * Remove an authenticator by name.
   * @param authenticatorName an authenticator name.
   */
  void remove(@Nonnull String authenticatorName);

  /**
   * Release resources.
   */
  void release();

}
