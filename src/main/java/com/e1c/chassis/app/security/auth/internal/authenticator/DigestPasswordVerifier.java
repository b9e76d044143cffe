/*
 * Checks a plain password against a stored credential that holds the lowercase hexadecimal digest
 * of the password's UTF-8 bytes. Each call creates a fresh MessageDigest for the configured
 * algorithm and optional provider, hashes and hex-encodes the password, and compares the UTF-8
 * bytes of the two strings. A mismatch throws FailedLoginException, while an unknown algorithm or
 * provider surfaces as a plain LoginException.
 */
package com.e1c.chassis.app.security.auth.internal.authenticator;

import com.e1c.annotations.Nonnull;
import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

class DigestPasswordVerifier
    implements IPasswordVerifier {

  /**
   * The index is a 4-bit value from 0 to 15; the digits are lowercase, so a matching stored
   * credential must be lowercase hex too.
   */
  private static final char[] HEX_DIGITS = {
      '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
      'a', 'b', 'c', 'd', 'e', 'f'
  };

  private final String algorithm;
  private final String provider;

  DigestPasswordVerifier(String algorithm, String provider) {
    this.algorithm = algorithm;
    this.provider = provider;
  }

  /**
   * @throws FailedLoginException if password mismatch.
   */
  @Override
  public void verify(char[] password, String credential) throws LoginException {
    // The comparison is on exact text, so a digest stored in uppercase hex, such as "AB…", never
    // matches the computed "ab…".
    byte[] expected = credential.getBytes(StandardCharsets.UTF_8);
    byte[] actual = makeDigest(password).getBytes(StandardCharsets.UTF_8);
    // MessageDigest.isEqual compares the whole arrays instead of returning at the first differing
    // byte.
    if (!MessageDigest.isEqual(expected, actual)) {
      throw new FailedLoginException(IMessagesList.Messages.invalid_password());
    }
  }

  @Nonnull
  private String makeDigest(char[] password) throws LoginException {
    MessageDigest messageDigest = newMessageDigest();
    // With MD5, for example, the 16 digest bytes become a 32-character hex string.
    byte[] bytes = messageDigest.digest(new String(password).getBytes(StandardCharsets.UTF_8));
    return bytesToString(bytes);
  }

  @Nonnull
  private static String bytesToString(byte[] digest) {
    char[] res = new char[2 * digest.length];
    for (int i = 0; i < digest.length; i++) {
      // Example: byte 0x3C (60) gives '3' then 'c'; byte -1 gives (0xF0)>>4 = 15 and 0x0F = 15, so
      // "ff", because masking removes sign extension.
      res[2 * i] = HEX_DIGITS[(digest[i] & 0xF0) >> 4]; // high order hex digit
      res[2 * i + 1] = HEX_DIGITS[digest[i] & 0x0F]; // low order hex digit
    }
    return new String(res);
  }

  /**
   * @throws LoginException if unable to create a message digest.
   * @return a new message digest instance.
   */
  @Nonnull
  private MessageDigest newMessageDigest() throws LoginException {
    try {
      MessageDigest messageDigest;
      // A null provider uses the default provider lookup; creating a new instance on each call
      // means concurrent calls never share one digest's internal state.
      if (provider != null) {
        messageDigest =  MessageDigest.getInstance(algorithm, provider);
      } else {
        messageDigest =  MessageDigest.getInstance(algorithm);
      }
      return messageDigest;
    } catch (GeneralSecurityException e) {
      LoginException exception = new LoginException(IMessagesList.Messages.failed_to_create_message_digest());
      exception.initCause(e);
      throw exception;
    }
  }

  @Localizable
  interface IMessagesList {

    IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

    @DefaultString("Invalid password.")
    String invalid_password();

    @DefaultString("Failed to create message digest.")
    String failed_to_create_message_digest();

  }


}
