/*
 * Acts as the JVM-wide JAAS login configuration, whose entries come from managed stores,
 * authenticators and security domains. Spring builds it with its collaborators, and then activate
 * reads the AuthConfig and builds a delegate over layered facades: authenticator over store, and
 * security domain over authenticator. It creates every configured item in that same order and,
 * only on success, installs this object with Configuration.setConfiguration. Each
 * IManagedConfiguration method and getAppConfigurationEntry forward to that delegate, so activate
 * must have run first; deactivate releases it.
 */
package com.e1c.chassis.app.security.auth.internal.login;

import com.e1c.chassis.app.config.app.spi.IConfigurationsTransformer;
import com.e1c.chassis.app.instance.api.IInstance;
import com.e1c.chassis.app.lifecycle.api.Activate;
import com.e1c.chassis.app.lifecycle.api.Deactivate;
import com.e1c.chassis.app.lifecycle.api.LifecycleGroup;
import com.e1c.chassis.app.lifecycle.api.LifecycleLog;
import com.e1c.chassis.app.security.auth.config.AuthConfig;
import com.e1c.chassis.app.security.auth.config.AuthDomainConfig;
import com.e1c.chassis.app.security.auth.config.AuthenticatorConfig;
import com.e1c.chassis.app.security.auth.config.StoreConfig;
import com.e1c.chassis.app.security.auth.internal.AuthException;
import com.e1c.chassis.app.security.auth.internal.authenticator.AuthenticatorFacade;
import com.e1c.chassis.app.security.auth.internal.authenticator.IAuthenticatorFacade;
import com.e1c.chassis.app.security.auth.internal.securitydomain.ISecurityDomainFacade;
import com.e1c.chassis.app.security.auth.internal.securitydomain.SecurityDomainFacade;
import com.e1c.chassis.app.security.auth.internal.store.IStoreFacade;
import com.e1c.chassis.app.security.auth.internal.store.IStoreLifecycleListener;
import com.e1c.chassis.app.security.auth.internal.store.StoreFacade;
import com.e1c.chassis.app.security.ssl.api.ISslContextFactory;
import com.e1c.chassis.config.IConfigurator;
import com.e1c.chassis.gears.env.IEnvironment;
import com.e1c.chassis.gears.string.IResolver;
import com.e1c.chassis.gears.string.Resolver;
import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

import java.util.Map;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Component;

/**
 * Managed configurations.
 * <p>
 * Post construction method call order is following:
 * First {@link #ManagedConfiguration(IEnvironment, IConfigurator, IInstance, ISslContextFactory, IConfigurationsTransformer, IStoreFacade)},
 * second {@link #activate()}, third {@link #deactivate()} methods
 * </p>
 */
@Component("chassis.AuthLoginManagedConfiguration")
class ManagedConfiguration extends Configuration implements IManagedConfiguration,
        ILoginConfiguration {
    private static final Logger LOGGER = LoggerFactory.getLogger(ManagedConfiguration.class);
    private final IEnvironment environment;
    private final IResolver resolver;
    private final ISslContextFactory sslContextFactory;
    private final IConfigurator<AuthConfig> configurator;
    private final IStoreFacade storeFacade;
    // Only held so that this component depends on the configurations transformer.
    private final IConfigurationsTransformer confTransActivationOrderDependency;
    private IManagedConfigurationDelegate delegate;

    /**
     * Constructor.
     */
    @Autowired
    ManagedConfiguration(
            IEnvironment env,
            IConfigurator<AuthConfig> conf,
            IInstance instance,
            ISslContextFactory sslContextFactory,
            IConfigurationsTransformer confTransActivationOrderDependency,
            IStoreFacade storeFacade) {
        this.environment = env;
        this.configurator = conf;
        this.sslContextFactory = sslContextFactory;
        // A resolver limited to the instance root property; the store facade bean method builds
        // its own from the same IInstance.
        this.resolver = new SecureResolver(instance);
        this.confTransActivationOrderDependency = confTransActivationOrderDependency;
        this.storeFacade = storeFacade;
    }

    /**
     * The store facade that this configuration manages, telling the context's store lifecycle
     * listener, if there is one, of the stores it creates and releases.
     */
    @Bean("chassis.AuthStoreFacade")
    static IStoreFacade storeFacade(IInstance instance, ISslContextFactory sslContextFactory,
            ObjectProvider<IStoreLifecycleListener> listener) {
        // getIfAvailable yields null when no IStoreLifecycleListener bean exists, so the facade
        // may get no listener. Being static, this method can be called by Spring without first
        // constructing this component, whose constructor itself takes an IStoreFacade.
        return StoreFacade.newInstance(new SecureResolver(instance), sslContextFactory, listener.getIfAvailable());
    }

    /**
     * Activation method.
     * <p>
     * Creates stores, authenticators and security domains and installs this instance
     * as the JAAS login configuration.
     * </p>
     */
    @Activate
    @LifecycleGroup("chassis-lifecycle")
    void activate() {
        try {
            AuthConfig authConfig = configurator.getConfig();
            // Assigned before any item is created, so the catch block can release what was built
            // even if a later store, authenticator or domain fails.
            delegate = newManagedConfigurationDelegate();

            // Stores come first, then authenticators, then domains, following the facade layering
            // set up in newManagedConfigurationDelegate.
            for (StoreConfig config : authConfig.getStoreConfigs()) {
                LifecycleLog.LC_LOG.debug("Creating store {}.", config.getName());
                delegate.createOrUpdateStore(config);
                LifecycleLog.LC_LOG.debug("Store {} created.", config.getName());
            }
            for (AuthenticatorConfig config : authConfig.getAuthenticatorConfigs()) {
                LifecycleLog.LC_LOG.debug("Creating authenticator {}.", config.getName());
                delegate.createOrUpdateAuthenticator(config);
                LifecycleLog.LC_LOG.debug("Authenticator {} created.", config.getName());
            }
            for (AuthDomainConfig config : authConfig.getAuthDomainConfigs()) {
                LifecycleLog.LC_LOG.debug("Creating domain config {}.", config.getName());
                delegate.createOrUpdateSecurityDomain(config);
                LifecycleLog.LC_LOG.debug("Domain config {} created.", config.getName());
            }
        } catch (Exception e) {
            LifecycleLog.LC_LOG.debug("Failed to activate {}.", ManagedConfiguration.class.getSimpleName(), e);
            String message = IMessagesList.Messages.failed_to_activate();
            LOGGER.error(message, e);
            // delegate is still null if getConfig or facade construction failed, and then nothing
            // needs releasing.
            if (delegate != null) {
                delegate.release();
            }
            // Throwing here skips setConfiguration, so the JAAS configuration is not replaced by a
            // partly built one.
            throw new RuntimeException(message, e);
        }
        // Replaces the JVM-wide JAAS Configuration; login contexts created afterwards look up
        // domain names through getAppConfigurationEntry.
        setConfiguration(this);

        LOGGER.info(IMessagesList.Messages.authentication_configuration_has_activated());
    }

    @Override
    public void createOrUpdateAuthenticator(AuthenticatorConfig authenticatorConfig)
            throws AuthException {
        // The forwarding methods below rely on delegate, which is null until activate assigns it,
        // so calling any of them earlier throws NullPointerException.
        delegate.createOrUpdateAuthenticator(authenticatorConfig);
    }

    @Override
    public void createOrUpdateSecurityDomain(AuthDomainConfig authDomainConfig) {
        delegate.createOrUpdateSecurityDomain(authDomainConfig);
    }

    @Override
    public void createOrUpdateStore(StoreConfig config) throws AuthException {
        delegate.createOrUpdateStore(config);
    }

    /**
     * Deactivate method.
     */
    @Deactivate
    void deactivate() {
        // Covers deactivation of an instance whose activation never got as far as creating a
        // delegate.
        if (delegate != null) {
            delegate.release();
        }
    }

    @Override
    public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
        // The delegate returns null for a domain name that has no entry.
        return delegate.getAppConfigurationEntry(name);
    }

    @Override
    public void refreshStore(String name) throws AuthException {
        delegate.refreshStore(name);
    }

    @Override
    public void removeAuthenticator(String name) {
        delegate.removeAuthenticator(name);
    }

    @Override
    public void removeSecurityDomain(String name) {
        delegate.removeSecurityDomain(name);
    }

    @Override
    public void removeStore(String name) {
        delegate.removeStore(name);
    }

    private IManagedConfigurationDelegate newManagedConfigurationDelegate() {
        // The store facade instance passed to the constructor is shared by the authenticator
        // facade and the delegate.
        IAuthenticatorFacade authenticatorFacade = AuthenticatorFacade.newInstance(
            environment, resolver, sslContextFactory, storeFacade);
        ISecurityDomainFacade securityDomainFacade = SecurityDomainFacade.newInstance(authenticatorFacade);
        return new ManagedConfigurationDelegate(securityDomainFacade, authenticatorFacade, storeFacade);
    }

    /**
     * Resolves strings against a fixed, immutable map whose only key is instance.root, the
     * instance root directory path; the one-argument resolve always uses that map.
     */
    private static class SecureResolver extends Resolver {
        private final Map<String, String> secureProperties;

        SecureResolver(IInstance instance) {
            secureProperties =
                Map.of("instance.root", instance.getRootDirectory().toString());
        }

        @Override
        public String resolve(String source) {
            return resolve(source, secureProperties);
        }
    }

    @Localizable
    interface IMessagesList {
        IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

        @DefaultString("Authentication configuration has activated.")
        String authentication_configuration_has_activated();

        @DefaultString("Failed to activate.")
        String failed_to_activate();
    }
}
