package com.e1c.chassis.app.security.auth.internal.ldap;

import javax.naming.NamingException;
import javax.naming.ldap.LdapContext;

/**
 * LDAP based context factory.
 */
public interface ILdapContextFactory {
    /**
     * Creates LDAP context based on LDAP server connection settings and provided credentials.
     *
     * @param bindDn       The DN of to be bound to object.
     * @param bindPassword Password of the token to be bound.
     *
     * @return Created LDAP context
     *
     * @throws NamingException If failed to create LDAP context
     *
     * @see LdapContext#addToEnvironment(String, Object)
     */
    LdapContext createLdapContext(String bindDn, String bindPassword) throws NamingException;
}
