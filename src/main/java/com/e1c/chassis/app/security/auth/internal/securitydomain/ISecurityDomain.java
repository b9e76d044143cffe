/*
 * Declares one operation: authenticate through a callback handler and return the resulting
 * principals, or throw LoginException.
 */
package com.e1c.chassis.app.security.auth.internal.securitydomain;

import java.security.Principal;
import java.util.Set;

import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;

interface ISecurityDomain {
    Set<Principal> authenticate(CallbackHandler handler)
            throws LoginException;
}
