package com.e1c.chassis.app.security.auth.internal.authenticator;

import com.e1c.annotations.Nonnull;

import javax.security.auth.login.LoginException;

/**
 * Signals a mismatch by throwing. A normal return means the password matched.
 */
interface IPasswordVerifier {

  /**
   * Verifies a password.
   * @param password a password.
   * @param credential a credential.
   * @throws LoginException if fails.
   */
  void verify(@Nonnull char[] password, @Nonnull String credential) throws LoginException;

}
