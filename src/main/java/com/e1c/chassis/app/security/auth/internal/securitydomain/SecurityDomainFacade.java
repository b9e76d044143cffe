/*
 * Keeps a map from name to security domain and sends each login to the domain named by the
 * application. Lookups and authentication run under a read lock, so they can proceed concurrently.
 * createOrUpdate and remove change the map under a write lock. The injected factory builds the
 * domains themselves.
 */
package com.e1c.chassis.app.security.auth.internal.securitydomain;

import com.e1c.chassis.app.security.auth.config.AuthDomainConfig;
import com.e1c.chassis.app.security.auth.internal.UncheckedLoginException;
import com.e1c.chassis.app.security.auth.internal.authenticator.IAuthenticatorFacade;
import com.e1c.chassis.gears.concurrent.ReadWriteLockTemplate;
import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

import java.security.Principal;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;

/**
 * Security domains facade
 */
public class SecurityDomainFacade implements ISecurityDomainFacade {
    @Localizable
    interface IMessagesList {
        IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

        @DefaultString("Security domain \"{0}\" not found.")
        String security_domain__0__not_found(final String name);
    }

    private final ReadWriteLockTemplate template = new ReadWriteLockTemplate(new ReentrantReadWriteLock());
    /**
     * A plain HashMap; every access to it goes through the lock template above.
     */
    private final Map<String, ISecurityDomain> domainMap = new HashMap<>();
    private final ISecurityDomainFactory factory;

    SecurityDomainFacade(ISecurityDomainFactory factory) {
        this.factory = factory;
    }

    /**
     * Creates new instance of this security domain facade.
     *
     * @param facade authenticator facade
     * @return new instance of this security domain facade.
     */
    public static SecurityDomainFacade newInstance(IAuthenticatorFacade facade) {
        final ISecurityDomainFactory factory = new SecurityDomainFactory(facade);
        return new SecurityDomainFacade(factory);
    }

    @Override
    public Set<Principal> authenticate(String appName, CallbackHandler handler)
            throws LoginException {
        try {
            // The lambda cannot throw the checked LoginException, so inside it the exception is
            // wrapped in UncheckedLoginException, and outside it is unwrapped back to its cause.
            return template.executeWithReadLock(unused -> {
                try {
                    ISecurityDomain domain = domainMap.get(appName);
                    if (domain == null) {
                        throw new LoginException(IMessagesList.Messages.security_domain__0__not_found(appName));
                    }

                    // The domain's authentication runs while the read lock is held, so map changes
                    // wait until it returns.
                    return domain.authenticate(handler);
                } catch (LoginException e1) {
                    throw new UncheckedLoginException(e1);
                }
            });
        } catch (UncheckedLoginException e) {
            throw (LoginException)e.getCause();
        }
    }

    @Override
    public void createOrUpdate(AuthDomainConfig config) {
        // The domain is built before the write lock is taken, so the lock is held only for the map
        // update; an existing entry with the same name is replaced.
        final ISecurityDomain domain = factory.newSecurityDomain(config);
        template.executeWithWriteLock(unused -> domainMap.put(config.getName(), domain));
    }

    @Override
    public void remove(String name) {
        // Removing a name that is not present leaves the map unchanged.
        template.executeWithWriteLock(unused -> domainMap.remove(name));
    }
}
