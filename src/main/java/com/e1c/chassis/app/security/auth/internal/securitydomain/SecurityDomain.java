/*
 * Authenticates a callback handler by trying an ordered list of named authenticators through the
 * authenticator facade. It stops at the first authenticator that answers.
 */
package com.e1c.chassis.app.security.auth.internal.securitydomain;

import com.e1c.chassis.app.security.auth.internal.authenticator.IAuthenticatorFacade;
import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

import java.security.Principal;
import java.util.List;
import java.util.Set;

import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.AccountNotFoundException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

class SecurityDomain implements ISecurityDomain {
    @Localizable
    interface IMessagesList {
        IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

        @DefaultString("No authenticator can use callback handler \"{0}\".")
        String no_authenticator_can_use_callback_handler__0(CallbackHandler handler);
    }

    private final IAuthenticatorFacade facade;
    private final String[] authenticatorNames;

    SecurityDomain(IAuthenticatorFacade facade, List<String> authenticatorNames) {
        this.facade = facade;
        // Copies the names into an array, so later changes to the caller's list do not alter this
        // domain.
        this.authenticatorNames = authenticatorNames.toArray(new String[authenticatorNames.size()]);
    }

    @Override
    public Set<Principal> authenticate(CallbackHandler handler)
            throws LoginException {
        Set<Principal> principals = null;
        // Order matters. With names [a, b], if a throws AccountNotFoundException and b returns
        // principals, b's set is returned. If a succeeds, b is never called.
        for (final String authenticatorName : authenticatorNames) {
            try {
                principals = facade.authenticate(authenticatorName, handler);
                break;
            } catch (@SuppressWarnings("unused") UnsupportedCallbackException | AccountNotFoundException e) {
                // ignore it
            }
        }

        // Reached, for example, when the list is empty or every authenticator was skipped.
        if (principals == null) {
            throw new FailedLoginException(IMessagesList.Messages.no_authenticator_can_use_callback_handler__0(handler));
        }

        return principals;
    }
}
