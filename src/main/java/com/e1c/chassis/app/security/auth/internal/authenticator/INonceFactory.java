package com.e1c.chassis.app.security.auth.internal.authenticator;

import com.e1c.annotations.Nonnull;

interface INonceFactory {

  /**
   * Create a new nonce.
   * @return a new nonce.
   */
  Nonce newNonce();

  /**
   * Create a new nonce from string.
   * @param nonce a string to create a nonce.
   * @return a new nonce.
   */
  Nonce newNonce(@Nonnull String nonce);


}
