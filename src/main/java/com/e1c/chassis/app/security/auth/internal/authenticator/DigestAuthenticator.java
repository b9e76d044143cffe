/*
 * Runs a digest challenge-response login. It obtains the client's digest response through a
 * callback and checks that it matches the configured realm, algorithm and qop and carries a valid,
 * non-stale nonce. It then looks the user up in the user store and has the digest verifier compare
 * the request digest against the stored credential. Any LoginException from validation, lookup or
 * verification causes a fresh challenge with a new nonce to be sent back through the same callback
 * handler before the exception is rethrown, so a rejected client gets a new challenge to answer.
 * The store facade and group store name also go to the base class.
 */
package com.e1c.chassis.app.security.auth.internal.authenticator;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.e1c.chassis.app.security.auth.api.callback.DigestChallenge;
import com.e1c.chassis.app.security.auth.api.callback.DigestChallengeCallback;
import com.e1c.chassis.app.security.auth.api.callback.DigestResponse;
import com.e1c.chassis.app.security.auth.api.callback.DigestResponseCallback;
import com.e1c.chassis.app.security.auth.internal.AuthException;
import com.e1c.chassis.app.security.auth.internal.store.IStoreFacade;
import com.e1c.chassis.app.security.auth.internal.store.UserAndCredential;
import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.AccountNotFoundException;
import javax.security.auth.login.CredentialNotFoundException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

/**
 * Keeps no per-login state: every field is fixed at construction, and each getUser call works only
 * with the callback handler it is given.
 */
class DigestAuthenticator
    extends AbstractAuthenticator {

  private final IStoreFacade storeFacade;
  private final String userStoreName;
  private final IDigestVerifier verifier;
  private final INonceFactory nonceFactory;
  /**
   * The response realm must equal this value exactly, and the same value is sent in every
   * challenge; validateResponse calls realm.equals, so it must be non-null.
   */
  private final String realm;

  DigestAuthenticator(IStoreFacade storeFacade, String userStoreName, String groupStoreName, IDigestVerifier verifier,
                      INonceFactory nonceFactory, String realm) {
    super(storeFacade, groupStoreName);
    this.storeFacade = storeFacade;
    this.userStoreName = userStoreName;
    this.verifier = verifier;
    this.nonceFactory = nonceFactory;
    this.realm = realm;
  }

  @Override
  protected String getUser(CallbackHandler callbackHandler) throws UnsupportedCallbackException, LoginException {
    // The response is read outside the try, so if it cannot be obtained the exception propagates
    // and no challenge is sent.
    DigestResponse response = getResponse(callbackHandler);
    UserAndCredential userAndCredential;
    try {
      validateResponse(response);
      userAndCredential = getUserAndCredential(response.getUserName());
      verifyDigest(response, userAndCredential);
    } catch (LoginException e) {
      DigestChallenge challenge = newChallenge(response);
      setChallenge(callbackHandler, challenge);
      throw e;
    }
    return userAndCredential.getUser();
  }


  /**
   * @throws LoginException if an error occurs while getting the response.
   */
  private DigestResponse getResponse(CallbackHandler callbackHandler)
      throws UnsupportedCallbackException, LoginException {
    DigestResponseCallback fillResponseCallback = new DigestResponseCallback();
    try {
      // The handler fills the callback; a null response is not rejected here but by
      // validateResponse.
      callbackHandler.handle(new Callback[]{fillResponseCallback});
      return fillResponseCallback.getDigestResponse();
    } catch (IOException e) {
      LoginException exception = new LoginException(IMessagesList.Messages.failed_to_get_digest_response());
      exception.initCause(e);
      throw exception;
    }
  }

  /**
   * @throws AccountNotFoundException if the user is not found.
   * @throws LoginException if other errors occurs.
   */
  private UserAndCredential getUserAndCredential(String userName) throws LoginException {
    UserAndCredential userAndCredential;
    try {
      // Store errors become a LoginException with the AuthException as cause; a null result
      // becomes AccountNotFoundException below.
      userAndCredential = storeFacade.findUser(userStoreName, userName);
    } catch (AuthException e) {
      LoginException exception = new LoginException(
          IMessagesList.Messages.failed_to_get_user_and_credential_for__0(userName)
      );
      exception.initCause(e);
      throw exception;
    }
    if (userAndCredential == null) {
      throw new AccountNotFoundException(IMessagesList.Messages.user__0__not_found(userName));
    }
    return userAndCredential;
  }

  @Nonnull
  private DigestChallenge newChallenge(@Nullable DigestResponse response) {
    // A new nonce is made for every challenge; the client's old nonce is parsed only to decide the
    // stale flag.
    Nonce newNonce = nonceFactory.newNonce();
    boolean stale = false;
    if (response != null && response.getNonce() != null) {
      Nonce oldNonce = nonceFactory.newNonce(response.getNonce());
      // The flag is true only when the old nonce parses as valid and reports stale; a malformed
      // nonce gives false, as does a fresh nonce sent with a wrong digest.
      stale = oldNonce.isValid() && oldNonce.isStale();
    }
    // The challenge advertises the same algorithm and qop that validateResponse later demands, so
    // a response built from it passes those two checks.
    return new DigestChallenge(realm, newNonce.toString(), stale, verifier.getAlgorithm(), verifier.getQop());
  }

  private void setChallenge(CallbackHandler callbackHandler, DigestChallenge challenge)
      throws UnsupportedCallbackException, LoginException {
    DigestChallengeCallback callback = new DigestChallengeCallback(challenge);
    try {
      callbackHandler.handle(new Callback[]{callback});
    } catch (IOException e) {
      LoginException exception = new LoginException(IMessagesList.Messages.failed_to_set_digest_challenge());
      exception.initCause(e);
      throw exception;
    }
  }

  private void validateResponse(@Nullable DigestResponse response) throws LoginException {
    // Every listed field is required, and realm, algorithm and qop must match by case-sensitive
    // String.equals; for example, a response with algorithm "md5" fails against a verifier
    // reporting "MD5".
    if (response == null
        || !realm.equals(response.getRealm())
        || response.getUserName() == null
        || response.getDigestUri() == null
        || response.getRequestDigest() == null
        || response.getNonceCount() == null
        || response.getMethod() == null
        || response.getNonce() == null
        || response.getCnonce() == null
        || !verifier.getAlgorithm().equals(response.getAlgorithm())
        || !verifier.getQop().equals(response.getMessageQop())
       ) {
      throw new FailedLoginException(IMessagesList.Messages.invalid_digest_response());
    }
    // The field checks above have already ensured the nonce string is non-null.
    Nonce nonce = nonceFactory.newNonce(response.getNonce());
    // Validity is tested before staleness, so an unparsable nonce always reports "Invalid nonce."
    // rather than "Nonce is stale."
    if (!nonce.isValid()) {
      throw new FailedLoginException(IMessagesList.Messages.invalid_nonce());
    }
    if (nonce.isStale()) {
      throw new FailedLoginException(IMessagesList.Messages.nonce_is_stale());
    }
  }

  /**
   * @throws CredentialNotFoundException if the user has no credential.
   * @throws LoginException if the digest cannot be verified.
   */
  private void verifyDigest(DigestResponse response, UserAndCredential userAndCredential) throws LoginException {
    String credential = userAndCredential.getCredential();
    // A user with no stored credential fails here instead of passing null to the verifier.
    if (credential == null) {
      throw new CredentialNotFoundException(
          IMessagesList.Messages.credential_of__0__not_found(userAndCredential.getUser())
      );
    }
    // The verifier throws on mismatch; a normal return lets getUser return the user.
    verifier.verify(response, credential);
  }


  @Localizable
  interface IMessagesList {

    IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

    @DefaultString("Failed to get digest response.")
    String failed_to_get_digest_response();

    @DefaultString("Failed to get user and credential for \"{0}\".")
    String failed_to_get_user_and_credential_for__0(String user);

    @DefaultString("Credential of \"{0}\" not found.")
    String credential_of__0__not_found(String user);

    @DefaultString("User \"{0}\" not found.")
    String user__0__not_found(String user);

    @DefaultString("Failed to set digest challenge.")
    String failed_to_set_digest_challenge();

    @DefaultString("DigestResponse is missing.")
    String digest_response_is_missing();

    @DefaultString("Invalid digest response.")
    String invalid_digest_response();

    @DefaultString("Invalid nonce.")
    String invalid_nonce();

    @DefaultString("Nonce is stale.")
    String nonce_is_stale();

  }

}
