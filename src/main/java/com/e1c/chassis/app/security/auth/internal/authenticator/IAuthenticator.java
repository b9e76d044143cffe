package com.e1c.chassis.app.security.auth.internal.authenticator;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;

import java.security.Principal;
import java.util.Set;

import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;

/**
 * A single authentication mechanism driven through JAAS callbacks.
 */
interface IAuthenticator {

  /**
   * Authenticate an principal(subject).
   * @param callbackHandler a handler used to obtain credentials from a user or to interact with the user in some way.
   * @return a set of principals associated with the user.
   */
  @Nullable
  Set<Principal> authenticate(@Nonnull CallbackHandler callbackHandler) throws UnsupportedCallbackException,
      LoginException;

  void initialize();

  void release();

}
