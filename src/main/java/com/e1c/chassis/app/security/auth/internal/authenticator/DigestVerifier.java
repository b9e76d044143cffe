/*
 * Recomputes the expected request digest from the client's digest response and the stored
 * credential, and compares it with the digest the client sent. The stored credential is Base64
 * whose decoded bytes are used directly as the HA1 text. HA2 is the hex hash of method ":" digest
 * URI, and the final digest is the hex hash of HA1, nonce, nonce count, client nonce, qop and HA2
 * joined by colons. The response fields used must be non-null, which DigestAuthenticator's
 * validateResponse checks before calling verify.
 */
package com.e1c.chassis.app.security.auth.internal.authenticator;

import com.e1c.annotations.Nonnull;
import com.e1c.chassis.app.security.auth.api.callback.DigestResponse;
import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

class DigestVerifier
    implements IDigestVerifier {

  /**
   * Fixed qop offered in every challenge; HA2 below hashes only the method and URI.
   */
  private static final String QOP = "auth";
  private static final Charset CHARSET = StandardCharsets.UTF_8;

  /**
   * The colon is fed with md.update(byte) as a single byte, identical to its UTF-8 encoding.
   */
  private static final byte SEPARATOR = ':';
  private static final char[] HEX_CHARS = {
      '0', '1', '2', '3', '4', '5', '6', '7',
      '8', '9', 'a', 'b', 'c', 'd', 'e', 'f',
  };

  private final String algorithm;
  private final String provider;

  DigestVerifier(String algorithm, String provider) {
    this.algorithm = algorithm;
    this.provider = provider;
  }

  @Override
  public String getAlgorithm() {
    return algorithm;
  }

  @Override
  public String getQop() {
    return QOP;
  }

  /**
   * @throws FailedLoginException if mismatch.
   */
  @Override
  public void verify(DigestResponse response, String credential) throws LoginException {
    // The expected value is lowercase hex and the client's digest is compared byte for byte, so a
    // digest sent in uppercase hex fails.
    String trueRequestDigest = makeRequestDigest(response, credential);
    String requestDigest = response.getRequestDigest();
    // The null check is repeated so verify also rejects a missing digest when it is called without
    // prior validation.
    if (requestDigest == null
        || !MessageDigest.isEqual(trueRequestDigest.getBytes(CHARSET), requestDigest.getBytes(CHARSET))) {
      throw new FailedLoginException(IMessagesList.Messages.invalid_digest_response());
    }
  }

  @Nonnull
  private char[] makeHA1(String credential) {
    // CHARSET.encode may return a buffer whose backing array is longer than the encoded text;
    // copying up to limit keeps trailing unused bytes out of the Base64 decoding.
    ByteBuffer byteBuffer = CHARSET.encode(credential);
    byte[] bytes = byteBuffer.limit() != byteBuffer.capacity()
        ? Arrays.copyOf(byteBuffer.array(), byteBuffer.limit())
        : byteBuffer.array();
    // The decoded bytes become HA1 unchanged; input that is not Base64 makes decode throw
    // IllegalArgumentException rather than a LoginException.
    bytes = Base64.getDecoder().decode(bytes);
    return bytesToChars(bytes);
  }

  @Nonnull
  private char[] makeHA2(DigestResponse response) throws LoginException {
    // Each hash uses its own new MessageDigest, so HA2 and the final digest never share state.
    MessageDigest md = newMessageDigest();
    md.update(CHARSET.encode(response.getMethod()));
    md.update(SEPARATOR);
    md.update(CHARSET.encode(response.getDigestUri()));
    return encodeHex(md.digest());
  }

  @Nonnull
  private String makeRequestDigest(DigestResponse response, String credential) throws LoginException {
    char[] ha1 = makeHA1(credential);
    char[] ha2 = makeHA2(response);
    MessageDigest md = newMessageDigest();
    // bytesToChars maps each byte to a char from 0 to 255, and these are re-encoded as UTF-8, so
    // ASCII HA1 text such as hex passes through unchanged while any byte above 127 would be fed as
    // two bytes.
    md.update(CHARSET.encode(CharBuffer.wrap(ha1)));
    md.update(SEPARATOR);
    // The order nonce, nonce count, client nonce, qop is part of the digest; any other order
    // yields a different value.
    md.update(CHARSET.encode(response.getNonce()));
    md.update(SEPARATOR);
    md.update(CHARSET.encode(response.getNonceCount()));
    md.update(SEPARATOR);
    md.update(CHARSET.encode(response.getCnonce()));
    md.update(SEPARATOR);
    // The client's qop is used here; validateResponse has already required it to equal "auth".
    md.update(CHARSET.encode(response.getMessageQop()));
    md.update(SEPARATOR);
    md.update(CHARSET.encode(CharBuffer.wrap(ha2)));
    // For example, MD5's 16 bytes become 32 lowercase hex characters.
    return new String(encodeHex(md.digest()));
  }

  /**
   * @throws LoginException if unable to create a message digest.
   * @return a new message digest instance.
   */
  @Nonnull
  private MessageDigest newMessageDigest() throws LoginException {
    try {
      MessageDigest messageDigest;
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

  @Nonnull
  private static char[] bytesToChars(byte[] bytes) {
    char[] chars = new char[bytes.length];
    for (int i = 0; i < bytes.length; i++) {
      // Masking with 0xFF maps byte -1 to char 255 instead of sign-extending it to 0xFFFF.
      chars[i] = (char) (bytes[i] & 0xFF);
    }
    return chars;
  }

  @Nonnull
  static char[] encodeHex(@Nonnull byte[] data) {
    char[] res = new char[data.length * 2];
    // i steps by two over the output while data[i / 2] is the source byte; for byte -1, b >>> 4 on
    // the promoted int is 0x0FFFFFFF, so & 0xF is needed to get 15, which is 'f'.
    for (int i = 0; i < res.length; i += 2) {
      byte b = data[i / 2];
      res[i] = HEX_CHARS[(b >>> 4) & 0xF];
      res[i + 1] = HEX_CHARS[b & 0xF];
    }
    return res;
  }

  @Localizable
  interface IMessagesList {

    IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

    @DefaultString("Invalid digest response.")
    String invalid_digest_response();

    @DefaultString("Failed to create message digest.")
    String failed_to_create_message_digest();

  }

}
