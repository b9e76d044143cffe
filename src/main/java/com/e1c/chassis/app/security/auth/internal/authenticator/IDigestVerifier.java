package com.e1c.chassis.app.security.auth.internal.authenticator;

import com.e1c.annotations.Nonnull;
import com.e1c.chassis.app.security.auth.api.callback.DigestResponse;

import javax.security.auth.login.LoginException;

interface IDigestVerifier {

  /**
   * This value is advertised in challenges and must equal the response's algorithm exactly.
   */
  String getAlgorithm();

  /**
   * This value is advertised in challenges and must equal the response's message qop exactly.
   */
  String getQop();

  /**
   * Verify a digest.
   * @param response a client response.
   * @param credential a credential.
   * @throws LoginException if not able to verify a digest.
   */
  void verify(@Nonnull DigestResponse response, @Nonnull String credential) throws LoginException;

}
