/*
 * Builds JNDI LDAP contexts for a fixed provider URL and initial context factory, binding with
 * simple authentication when a bind DN is given. The public createLdapContext first assembles the
 * environment Hashtable and then takes one of two paths. With no socket factory it opens an
 * InitialLdapContext directly. With one, it registers the factory through
 * LdapSocketFactory.setDelegate, opens the context inside a privileged action and the class-loader
 * template, and returns it wrapped in CustomSocketFactoryLdapContext. On either path a failure
 * surfaces as the original NamingException.
 */
package com.e1c.chassis.app.security.auth.internal.ldap;

import com.e1c.chassis.app.security.auth.internal.UncheckedNamingException;
import com.e1c.chassis.gears.classloader.ContextClassLoaderTemplate;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.net.SocketFactory;

/**
 * LDAP context factory.
 */
public class LdapContextFactory implements ILdapContextFactory {
    /**
     * A JNDI LDAP property that names a socket factory class; only a class name can be passed, so
     * the configured SocketFactory instance reaches it through LdapSocketFactory's static
     * delegate.
     */
    private static final String LDAP_SOCKET_FACTORY = "java.naming.ldap.factory.socket";
    private final ContextClassLoaderTemplate template;
    private final String initialContextFactory;
    private final String providerUrl;
    private final SocketFactory socketFactory;

    /**
     * Constructor.
     *
     * @param initialContextFactory The context factory environment property value.
     * @param providerUrl           The provider url environment property value.
     * @param socketFactory         Socket factory.
     */
    public LdapContextFactory(String initialContextFactory, String providerUrl, SocketFactory socketFactory) {
        // Built on this class's own loader and shared with every wrapped context that the
        // custom-socket path returns.
        template = new ContextClassLoaderTemplate(LdapContextFactory.class.getClassLoader());
        this.initialContextFactory = initialContextFactory;
        this.providerUrl = providerUrl;
        this.socketFactory = socketFactory;
    }

    @Override
    public LdapContext createLdapContext(String bindDn, String bindPassword) throws NamingException {
        return createLdapContext(newEnvironment(bindDn, bindPassword));
    }

    private LdapContext createCustomSocketFactoryLdapContext(final Hashtable<?, ?> environment)
            throws NamingException {
        try {
            return AccessController.doPrivileged(new PrivilegedExceptionAction<LdapContext>() {
                @Override
                public LdapContext run() throws NamingException {
                    return createCustomSocketFactoryLdapContextPrivileged(environment);
                }
            });
        } catch (PrivilegedActionException e) {
            // run declares only NamingException, so the cause of a PrivilegedActionException here
            // is always one and the cast holds.
            throw (NamingException) e.getCause();
        }
    }

    private LdapContext createCustomSocketFactoryLdapContextPrivileged(Hashtable<?, ?> environment)
            throws NamingException {
        LdapSocketFactory.setDelegate(socketFactory);
        LdapContext delegate;

        try {
            delegate = template.execute(context -> {
                try {
                    return new InitialLdapContext(environment, null);
                } catch (NamingException e) {
                    // The template callback cannot throw checked exceptions, so the
                    // NamingException is tunneled out and unwrapped below.
                    throw new UncheckedNamingException(e);
                }
            });
        } catch (UncheckedNamingException e) {
            // On failure the delegate registered above is removed before rethrowing; on success it
            // stays set here.
            LdapSocketFactory.removeDelegate();
            throw (NamingException) e.getCause();
        }
        return new CustomSocketFactoryLdapContext(delegate, template);
    }

    private LdapContext createDefaultLdapContext(Hashtable<?, ?> environment)
            throws NamingException {
        return new InitialLdapContext(environment, null);
    }

    private LdapContext createLdapContext(Hashtable<?, ?> environment)
            throws NamingException {
        LdapContext context;

        // A null socket factory selects the plain path, matching newEnvironment, which then adds
        // no socket factory property.
        if (socketFactory != null) {
            context = createCustomSocketFactoryLdapContext(environment);
        } else {
            context = createDefaultLdapContext(environment);
        }
        return context;
    }

    private Hashtable<?, ?> newEnvironment(String bindDn, String bindPassword) {
        // Hashtable rejects null values, so initialContextFactory and providerUrl must be non-null
        // or put throws NullPointerException; the null checks below keep absent credentials out of
        // the table.
        Hashtable<String, String> environment = new Hashtable<>();
        environment.put(Context.INITIAL_CONTEXT_FACTORY, initialContextFactory);
        environment.put(Context.PROVIDER_URL, providerUrl);

        if (socketFactory != null) {
            environment.put(LDAP_SOCKET_FACTORY, LdapSocketFactory.class.getName());
        }
        // Without a bind DN no security properties are set and the provider's defaults apply; a DN
        // with a null password binds with the DN alone.
        if (bindDn != null) {
            environment.put(Context.SECURITY_AUTHENTICATION, "simple");
            environment.put(Context.SECURITY_PRINCIPAL, bindDn);
            if (bindPassword != null) {
                environment.put(Context.SECURITY_CREDENTIALS, bindPassword);
            }
        }
        return environment;
    }
}
