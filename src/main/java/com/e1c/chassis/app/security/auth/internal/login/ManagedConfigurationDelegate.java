/*
 * Holds the live authentication setup behind ManagedConfiguration. Mutating calls check the
 * setLoginConfiguration AuthPermission and then pass to the store, authenticator or security
 * domain facade. For security domains it also keeps one JAAS AppConfigurationEntry per domain name
 * in a map guarded by a read-write lock. Lookups from getAppConfigurationEntry can therefore run
 * concurrently, while creation and removal update the map and the facade together.
 */
package com.e1c.chassis.app.security.auth.internal.login;

import com.e1c.chassis.app.security.auth.config.AuthDomainConfig;
import com.e1c.chassis.app.security.auth.config.AuthenticatorConfig;
import com.e1c.chassis.app.security.auth.config.StoreConfig;
import com.e1c.chassis.app.security.auth.internal.AuthException;
import com.e1c.chassis.app.security.auth.internal.authenticator.IAuthenticatorFacade;
import com.e1c.chassis.app.security.auth.internal.securitydomain.ISecurityDomainFacade;
import com.e1c.chassis.app.security.auth.internal.store.IStoreFacade;
import com.e1c.chassis.app.security.auth.spi.LoginModuleImpl;
import com.e1c.chassis.gears.concurrent.ReadWriteLockTemplate;

import java.security.Permission;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.security.auth.AuthPermission;
import javax.security.auth.login.AppConfigurationEntry;

/**
 * Managed configuration delegate implementation.
 */
@SuppressWarnings("PMD.UnnecessaryAnnotationValueElement")
class ManagedConfigurationDelegate implements IManagedConfigurationDelegate {
    /**
     * Checked only when a SecurityManager is installed; without one every caller passes.
     */
    private static final Permission PERMISSION = new AuthPermission("setLoginConfiguration");
    private final ReadWriteLockTemplate template = new ReadWriteLockTemplate(new ReentrantReadWriteLock());
    /**
     * Keyed by security domain name; it is a plain HashMap, so every access goes through the lock
     * template.
     */
    private final Map<String, AppConfigurationEntry> entryMap = new HashMap<>();
    private final ISecurityDomainFacade securityDomainFacade;
    private final IAuthenticatorFacade authenticatorFacade;
    private final IStoreFacade storeFacade;

    /**
     * Constructor.
     *
     * @param securityDomainFacade facade to manage security domains
     * @param authenticatorFacade  facade to manage authenticators
     * @param storeFacade          facade to manage stores
     */
    ManagedConfigurationDelegate(ISecurityDomainFacade securityDomainFacade,
                                 IAuthenticatorFacade authenticatorFacade,
                                 IStoreFacade storeFacade) {
        this.securityDomainFacade = securityDomainFacade;
        this.authenticatorFacade = authenticatorFacade;
        this.storeFacade = storeFacade;
    }

    @Override
    public void createOrUpdateAuthenticator(AuthenticatorConfig authenticatorConfig)
            throws AuthException {
        checkPermission();
        authenticatorFacade.createOrUpdate(authenticatorConfig);
    }

    @Override
    public void createOrUpdateSecurityDomain(AuthDomainConfig authDomainConfig) {
        checkPermission();
        // The facade update and the map put share the write lock; if createOrUpdate throws, the
        // put is skipped and no entry appears for the name.
        template.executeWithWriteLock(unused -> {
            securityDomainFacade.createOrUpdate(authDomainConfig);
            String name = authDomainConfig.getName();
            entryMap.put(name, newAppConfigurationEntry(name));

            return null;
        });
    }

    @Override
    public void createOrUpdateStore(StoreConfig config) throws AuthException {
        checkPermission();
        storeFacade.createOrUpdate(config);
    }

    @Override
    public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
        return template.executeWithReadLock(unused -> {
            AppConfigurationEntry[] entries = null;
            // Example: after createOrUpdateSecurityDomain for domain web, a lookup of web returns
            // a one-element array, and a lookup of any other name returns null.
            AppConfigurationEntry entry = entryMap.get(name);

            if (entry != null) {
                entries = new AppConfigurationEntry[] {
                    entry
                };
            }
            return entries;
        });
    }

    @Override
    public void refreshStore(String name) throws AuthException {
        storeFacade.refresh(name);
    }

    @Override
    public void removeAuthenticator(String name) {
        checkPermission();
        authenticatorFacade.remove(name);
    }

    @Override
    public void removeSecurityDomain(String name) {
        checkPermission();
        template.executeWithWriteLock(context -> {
            // Both removals run under the write lock, so no lookup interleaves between them.
            entryMap.remove(name);
            securityDomainFacade.remove(name);

            return null;
        });
    }

    @Override
    public void removeStore(String name) {
        checkPermission();
        storeFacade.remove(name);
    }

    @Override
    public void release() {
        // Only the authenticator facade is released here; the store and security domain facades
        // are left untouched.
        authenticatorFacade.release();
    }

    private void checkPermission() {
        SecurityManager manager = System.getSecurityManager();

        if (manager != null) {
            manager.checkPermission(PERMISSION);
        }
    }

    private AppConfigurationEntry newAppConfigurationEntry(String securityDomainName) {
        String loginModuleName = LoginModuleImpl.class.getName();
        AppConfigurationEntry.LoginModuleControlFlag controlFlag =
            AppConfigurationEntry.LoginModuleControlFlag.REQUIRED;
        // Map.of rejects nulls, so a null domain name throws NullPointerException; the options
        // hand LoginModuleImpl the facade and the domain name the entry was created for.
        Map<String, Object> options = Map.of(LoginModuleImpl.SECURITY_DOMAIN_FACADE_OPTION, securityDomainFacade,
            LoginModuleImpl.SECURITY_DOMAIN_NAME_OPTION, securityDomainName);
        // REQUIRED on the single module means a login for the domain succeeds only if
        // LoginModuleImpl succeeds.
        return new AppConfigurationEntry(loginModuleName, controlFlag, options);
    }
}
