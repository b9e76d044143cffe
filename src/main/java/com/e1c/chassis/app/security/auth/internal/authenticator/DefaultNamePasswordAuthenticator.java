/*
 * Authenticates a user name and password by looking the user up in a named user store through the
 * store facade, then handing the supplied password and the stored credential to the configured
 * password verifier. getUser fetches the user record first and verifies second, and it returns the
 * user string only when both steps pass. Each failure surfaces as a LoginException subclass, so a
 * caller can tell a missing account from a missing credential or a wrong password. The group store
 * name is passed only to the base class.
 */
package com.e1c.chassis.app.security.auth.internal.authenticator;

import com.e1c.chassis.app.security.auth.internal.AuthException;
import com.e1c.chassis.app.security.auth.internal.store.IStoreFacade;
import com.e1c.chassis.app.security.auth.internal.store.UserAndCredential;
import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

import javax.security.auth.login.AccountNotFoundException;
import javax.security.auth.login.CredentialNotFoundException;
import javax.security.auth.login.LoginException;

/**
 * A default username/password authenticator that looks the user up in a user store
 * and verifies the password against the stored credential.
 */
class DefaultNamePasswordAuthenticator extends AbstractNamePasswordAuthenticator {
  private final IStoreFacade storeFacade;
  private final String userStoreName;
  private final IPasswordVerifier verifier;

  /**
   * userStoreName selects the store searched for users; groupStoreName is not kept here and goes
   * to the base constructor along with the same facade.
   */
  DefaultNamePasswordAuthenticator(IStoreFacade storeFacade, String userStoreName, String groupStoreName,
                                   IPasswordVerifier verifier) {
    super(storeFacade, groupStoreName);
    this.storeFacade = storeFacade;
    this.userStoreName = userStoreName;
    this.verifier = verifier;
  }

  @Override
  protected String getUser(String userName, char[] password) throws LoginException {
    // Lookup must come before verification because the stored credential is needed to check the
    // password; if lookup fails, the verifier is never called.
    UserAndCredential userAndCredential = getUserAndCredential(userName);
    verifyPassword(password, userAndCredential);
    return userAndCredential.getUser();
  }

  /**
   * @throws AccountNotFoundException if the user is not found.
   * @throws LoginException if other errors occurs.
   */
  private UserAndCredential getUserAndCredential(String userName) throws LoginException {
    UserAndCredential userAndCredential;
    try {
      // Store errors are wrapped in a LoginException whose message names the user and whose cause
      // is the AuthException, so callers only ever handle login exceptions.
      userAndCredential = storeFacade.findUser(userStoreName, userName);
    } catch (AuthException e) {
      LoginException exception = new LoginException(
          IMessagesList.Messages.failed_to_get_user_and_credential_for__0(userName)
      );
      exception.initCause(e);
      throw exception;
    }
    // A null result from the store means there is no such user; it becomes
    // AccountNotFoundException, distinct from the plain LoginException used for store errors.
    if (userAndCredential == null) {
      throw new AccountNotFoundException(IMessagesList.Messages.user__0__not_found(userName));
    }
    return userAndCredential;
  }

  /**
   * @throws CredentialNotFoundException if the user has no credential.
   * @throws LoginException if the password cannot be verified.
   */
  private void verifyPassword(char[] password, UserAndCredential userAndCredential) throws LoginException {
    String credential = userAndCredential.getCredential();
    // A user without a stored credential cannot be checked, so this fails before the verifier is
    // handed a null credential.
    if (credential == null) {
      throw new CredentialNotFoundException(
          IMessagesList.Messages.credential_of__0__not_found(userAndCredential.getUser())
      );
    }
    // The verifier signals a mismatch by throwing, so returning normally means the password
    // matched.
    verifier.verify(password, credential);
  }

  @Localizable
  interface IMessagesList {

    /**
     * Single instance created by the localization factory from this interface; the messages below
     * are read through it.
     */
    IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

    @DefaultString("Failed to get user and credential for \"{0}\".")
    String failed_to_get_user_and_credential_for__0(String user);

    @DefaultString("Credential of \"{0}\" not found.")
    String credential_of__0__not_found(String user);

    @DefaultString("User \"{0}\" not found.")
    String user__0__not_found(String user);

  }
}
