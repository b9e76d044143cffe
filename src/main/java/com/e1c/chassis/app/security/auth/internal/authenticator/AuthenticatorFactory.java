package com.e1c.chassis.app.security.auth.internal.authenticator;

import com.e1c.chassis.app.security.auth.api.GroupPrincipal;
import com.e1c.chassis.app.security.auth.api.UserPrincipal;
import com.e1c.chassis.app.security.auth.api.callback.internal.OsAuthenticationInitializationException;
import com.e1c.chassis.app.security.auth.config.AnonymousAuthenticatorConfig;
import com.e1c.chassis.app.security.auth.config.AuthenticationFirstLdapAuthenticatorConfig;
import com.e1c.chassis.app.security.auth.config.AuthenticationOnlyLdapAuthenticatorConfig;
import com.e1c.chassis.app.security.auth.config.AuthenticatorConfig;
import com.e1c.chassis.app.security.auth.config.CertificateAuthenticatorConfig;
import com.e1c.chassis.app.security.auth.config.DefaultNamePasswordAuthenticatorConfig;
import com.e1c.chassis.app.security.auth.config.DigestAuthenticatorConfig;
import com.e1c.chassis.app.security.auth.config.DigestConfig;
import com.e1c.chassis.app.security.auth.config.DigestPasswordConfig;
import com.e1c.chassis.app.security.auth.config.GroupStoreConfig;
import com.e1c.chassis.app.security.auth.config.IPasswordConfig;
import com.e1c.chassis.app.security.auth.config.KerberosAuthenticatorConfig;
import com.e1c.chassis.app.security.auth.config.LdapAuthenticatorConfig;
import com.e1c.chassis.app.security.auth.config.OpenPasswordConfig;
import com.e1c.chassis.app.security.auth.config.OsAuthenticatorConfig;
import com.e1c.chassis.app.security.auth.config.SearchFirstLdapAuthenticatorConfig;
import com.e1c.chassis.app.security.auth.internal.AuthException;
import com.e1c.chassis.app.security.auth.internal.ldap.ILdapContextFactory;
import com.e1c.chassis.app.security.auth.internal.ldap.LdapContextFactory;
import com.e1c.chassis.app.security.auth.internal.os.NativeOsAuthenticatorFactory;
import com.e1c.chassis.app.security.auth.internal.store.IStoreFacade;
import com.e1c.chassis.app.security.ssl.api.ISslContextFactory;
import com.e1c.chassis.app.security.ssl.api.SslException;
import com.e1c.chassis.gears.env.IEnvironment;
import com.e1c.chassis.gears.string.IResolver;
import com.e1c.chassis.gears.time.Timescale;
import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

import java.io.File;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Random;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;

import net.jcip.annotations.GuardedBy;

/**
 * Internal authenticator factory.
 */
class AuthenticatorFactory implements IAuthenticatorFactory {

	/**
	 * Authenticator related messages localization interface.
	 */
	@Localizable
	interface IMessagesList {

		IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

		@DefaultString("Invalid file \"{0}\".")
		String invalid_file__0(String fileName);

		@DefaultString("Failed to get socket factory.")
		String failed_to_get_socket_factory();
	}

	/** Kerberos mechanism name. */
	private static final String KERBEROS_MECHANISM = "1.2.840.113554.1.2.2";
	/** SPNEGO mechanism name. */
	private static final String SPNEGO_MECHANISM = "1.3.6.1.5.5.2";

	/** Random numbers generator used for nonce creation. */
	private final Random random = new SecureRandom();
	/** Runtime environment. */
	private final IEnvironment environment;
	/** Environment variables. */
	private final IResolver resolver;
	/** SSL context factory. */
	private final ISslContextFactory sslContextFactory;
	/** Stores facade. */
	private final IStoreFacade storeFacade;
	/** OS authenticator factory lock. */
	private final Object osAuthenticatorSync = new Object();
	/** OS authenticator factory. */
	@GuardedBy("osAuthenticatorSync")
	private NativeOsAuthenticatorFactory osAuthenticatorFactory;

	/**
	 * Initializes authenticator factory.
	 * @param environment environment, cannot be null.
	 * @param resolver environment variables, cannot be null.
	 * @param sslContextFactory ssl context factory, cannot be null.
	 * @param storeFacade stores facade, cannot be null.
	 */
	AuthenticatorFactory(IEnvironment environment,
			IResolver resolver,
			ISslContextFactory sslContextFactory,
			IStoreFacade storeFacade) {
		this.environment = environment;
		this.resolver = resolver;
		this.sslContextFactory = sslContextFactory;
		this.storeFacade = storeFacade;
	}

	/** {@inheritDoc} */
	@Override
	public IAuthenticator newAuthenticator(AuthenticatorConfig config) throws AuthException {
		IAuthenticator authenticator;
		// The first matching type wins, so a subtype's branch must stay above any branch for its
		// supertype. The returned authenticator is not initialized; that is left to the caller.
		if (config instanceof AnonymousAuthenticatorConfig) {
			authenticator = newAnonymousAuthenticator((AnonymousAuthenticatorConfig) config);
		} else if (config instanceof CertificateAuthenticatorConfig) {
			authenticator = newCertificateAuthenticator((CertificateAuthenticatorConfig) config);
		} else if (config instanceof DefaultNamePasswordAuthenticatorConfig) {
			authenticator = newDefaultNamePasswordAuthenticator((DefaultNamePasswordAuthenticatorConfig) config);
		} else if (config instanceof DigestAuthenticatorConfig) {
			authenticator = newDigestAuthenticator((DigestAuthenticatorConfig) config);
		} else if (config instanceof AuthenticationFirstLdapAuthenticatorConfig) {
			authenticator = newAuthenticationFirstLdapAuthenticator((AuthenticationFirstLdapAuthenticatorConfig) config);
		} else if (config instanceof AuthenticationOnlyLdapAuthenticatorConfig) {
			authenticator = newAuthenticationOnlyLdapAuthenticator((AuthenticationOnlyLdapAuthenticatorConfig) config);
		} else if (config instanceof SearchFirstLdapAuthenticatorConfig) {
			authenticator = newSearchFirstLdapAuthenticator((SearchFirstLdapAuthenticatorConfig) config);
		} else if (config instanceof KerberosAuthenticatorConfig) {
			authenticator = newKerberosAuthenticator((KerberosAuthenticatorConfig) config);
		} else if (config instanceof OsAuthenticatorConfig) {
			authenticator = newOsAuthenticator(environment, (OsAuthenticatorConfig) config);
		} else {
			// A null config fails every instanceof check and also ends up here. This is unchecked,
			// not an AuthException.
			throw new IllegalArgumentException("Invalid authenticator config \"" + config + "\".");
		}
		return authenticator;
	}

	/** {@inheritDoc} */
	@Override
	public void release() {
		NativeOsAuthenticatorFactory osFactory;
		// The field is cleared under the lock but released outside it, so a slow native release
		// does not block newOsAuthenticator. A later OS authenticator then gets a freshly created
		// factory.
		synchronized (osAuthenticatorSync) {
			osFactory = osAuthenticatorFactory;
			osAuthenticatorFactory = null;
		}
		if (osFactory != null) {
			osFactory.release();
		}
	}

	/**
	 * Returns file with canonical path by its name.
	 * @param fileName file path/name.
	 * @return file with canonical path.
	 * @throws AuthException if failed to get the file.
	 */
	private File getFile(String fileName) throws AuthException {
		try {
			// The resolver expands variables in the configured name first, and the canonical form
			// then removes relative segments such as "..".
			return AccessController.doPrivileged((PrivilegedExceptionAction<File>) () -> {
				// File system access is performed with privileges.
				return new File(resolver.resolve(fileName)).getCanonicalFile();
			});
		} catch (PrivilegedActionException e) {
			// The cause is the IOException from getCanonicalFile. The message shows the name as
			// configured, before resolution.
			throw new AuthException(IMessagesList.Messages.invalid_file__0(fileName), e.getCause());
		}
	}

	/**
	 * Returns socket factory of the SSL context with the specified name.
	 * @param name name of the SSL context, cannot be null and empty.
	 * @return socket factory, never null.
	 * @throws AuthException if failed to get socket factory.
	 */
	private SocketFactory getSocketFactory(String name) throws AuthException {
		final SSLContext context;
		try {
			context = sslContextFactory.getSslContext(name);
		} catch (SslException e) {
			throw new AuthException(IMessagesList.Messages.failed_to_get_socket_factory(), e);
		}
		// Each call takes the socket factory of the context as it currently stands in the SSL
		// context factory. It is not cached here.
		return context.getSocketFactory();
	}

	/**
	 * Creates anonymous authenticator instance.
	 * @param config anonymous authenticator's config, cannot be null.
	 * @return anonymous authenticator instance, never null.
	 */
	private IAuthenticator newAnonymousAuthenticator(AnonymousAuthenticatorConfig config) {
		// Principals are built once, when the authenticator is created. An empty group list gives
		// an empty collection.
		UserPrincipal userPrincipal = new UserPrincipal(config.getUser());
		List<String> groups = config.getGroups();
		Collection<GroupPrincipal> groupPrincipals = new ArrayList<>(groups.size());
		for (String group : groups) {
			groupPrincipals.add(new GroupPrincipal(group));
		}
		return new AnonymousAuthenticator(userPrincipal, groupPrincipals);
	}

	/**
	 * Creates authentication first ldap authenticator instance.
	 * @param config ldap authenticator's config, cannot be null.
	 * @return authentication first ldap authenticator instance, never null.
	 * @throws AuthException if failed to get socket factory.
	 */
	private IAuthenticator newAuthenticationFirstLdapAuthenticator(AuthenticationFirstLdapAuthenticatorConfig config)
			throws AuthException {
		// The group store config is required here. Its name is read before the LDAP context
		// factory is built.
		String groupStoreName = config.getGroupStoreConfig().getName();
		ILdapContextFactory ldapContextFactory = newLdapContextFactory(config);
		String bindDnTemplate = config.getBindDnTemplate();
		String filterTemplate = config.getFilterTemplate();
		String attributeName = config.getAttributeName();
		return new AuthenticationFirstLdapAuthenticator(storeFacade,
				groupStoreName,
				ldapContextFactory,
				bindDnTemplate,
				filterTemplate,
				attributeName);
	}

	/**
	 * Creates Authentication only ldap authenticator instance.
	 * @param config authentication only ldap authenticator config, cannot be null.
	 * @return authentication only ldap authenticator, never null.
	 * @throws AuthException if failed to get socket factory.
	 */
	private IAuthenticator newAuthenticationOnlyLdapAuthenticator(AuthenticationOnlyLdapAuthenticatorConfig config)
			throws AuthException {
		String groupStoreName = config.getGroupStoreConfig().getName();
		ILdapContextFactory ldapContextFactory = newLdapContextFactory(config);
		String userDnTemplate = config.getUserDnTemplate();
		return new AuthenticationOnlyLdapAuthenticator(storeFacade, groupStoreName, ldapContextFactory, userDnTemplate);
	}

	/**
	 * Creates certificate authenticator instance.
	 * @param config certificate authenticator's config, cannot be null.
	 * @return certificate authenticator instance, never null.
	 */
	private IAuthenticator newCertificateAuthenticator(CertificateAuthenticatorConfig config) {
		String groupStoreName = config.getGroupStoreConfig().getName();
		return new CertificateAuthenticator(storeFacade, groupStoreName);
	}

	/**
	 * Creates default name-password authenticator instance.
	 * @param config default name-password authenticator's config, cannot be null.
	 * @return default name-password authenticator instance, never null.
	 */
	private IAuthenticator newDefaultNamePasswordAuthenticator(DefaultNamePasswordAuthenticatorConfig config) {
		String userStoreName = config.getUserStoreConfig().getName();
		String groupStoreName = config.getGroupStoreConfig().getName();
		IPasswordVerifier passwordVerifier = newPasswordVerifier(config.getPasswordConfig());
		return new DefaultNamePasswordAuthenticator(storeFacade, userStoreName, groupStoreName, passwordVerifier);
	}

	/**
	 * Creates digest authenticator instance.
	 * @param config digest authenticator's config, cannot be null.
	 * @return digest authenticator instance, never null.
	 */
	private IAuthenticator newDigestAuthenticator(DigestAuthenticatorConfig config) {
		String userStoreName = config.getUserStoreConfig().getName();
		String groupStoreName = config.getGroupStoreConfig().getName();
		// The same digest config sets the algorithm and provider for both the verifier and the
		// nonce factory, and also supplies the realm.
		DigestConfig digestConfig = config.getDigestConfig();
		IDigestVerifier digestVerifier = newDigestVerifier(digestConfig);
		INonceFactory nonceFactory = newNonceFactory(digestConfig, config.getMaximumNonceAge());
		String realm = digestConfig.getRealm();
		return new DigestAuthenticator(storeFacade,
				userStoreName,
				groupStoreName,
				digestVerifier,
				nonceFactory,
				realm);
	}

	/**
	 * Creates digest password verifier instance.
	 * @param config digest password verifier's config, cannot be null.
	 * @return digest password verifier instance, never null.
	 */
	private IPasswordVerifier newDigestPasswordVerifier(DigestPasswordConfig config) {
		String algorithm = config.getAlgorithm();
		String provider = config.getProvider();
		return new DigestPasswordVerifier(algorithm, provider);
	}

	/**
	 * Creates digest verifier instance.
	 * @param config digest verifier's config, cannot be null.
	 * @return digest verifier instance, never null.
	 */
	private IDigestVerifier newDigestVerifier(DigestConfig config) {
		String algorithm = config.getAlgorithm();
		String provider = config.getProvider();
		return new DigestVerifier(algorithm, provider);
	}

	/**
	 * Creates kerberos authenticator instance.
	 * @param config kerberos authenticator's config, cannot be {@code null}.
	 * @return kerberos authenticator object instance, never {@code null}.
	 * @throws AuthException if the key tab file could not be resolved.
	 */
	private IAuthenticator newKerberosAuthenticator(KerberosAuthenticatorConfig config) throws AuthException {
		String groupStoreName = config.getGroupStoreConfig().getName();
		// The key tab path is fixed when the authenticator is created. Changing the file location
		// requires createOrUpdate.
		File keyTabFile = getFile(config.getKeyTabFile());
		String keyTabPath = keyTabFile.getAbsolutePath();
		String principal = config.getPrincipal();
		final String mechanism;
		// A null mechanism throws NullPointerException in the switch itself and never reaches
		// default.
		switch (config.getMechanism()) {
		case KERBEROS:
			mechanism = KERBEROS_MECHANISM;
			break;
		case SPNEGO:
			mechanism = SPNEGO_MECHANISM;
			break;
		default:
			throw new IllegalArgumentException("Invalid GSS mechanism \"" + config.getMechanism() + "\".");
		}
		return new KerberosAuthenticator(storeFacade, groupStoreName, keyTabPath, principal, mechanism);
	}

	/**
	 * Creates OS authenticator instance.
	 * @param environment environment, cannot be null.
	 * @param config OS authenticator's config, cannot be null.
	 * @return OS authenticator instance, never null.
	 * @throws AuthException if OS authenticator could not be initiated.
	 */
	private IAuthenticator newOsAuthenticator(IEnvironment environment, OsAuthenticatorConfig config)
			throws AuthException {
		NativeOsAuthenticatorFactory osFactory;
		// The native factory is created lazily and only once, under the lock, so concurrent
		// callers never build two. If initialize throws, the field stays null and the next OS
		// authenticator retries from scratch.
		synchronized (osAuthenticatorSync) {
			osFactory = osAuthenticatorFactory;
			if (osFactory == null) {
				osFactory = new NativeOsAuthenticatorFactory(environment);
				try {
					osFactory.initialize();
				} catch (OsAuthenticationInitializationException e) {
					throw new AuthException(e.getMessage(), e);
				}
				// Published only after a successful initialize, so other callers never see a
				// half-initialized factory.
				osAuthenticatorFactory = osFactory;
			}
		}
		// Only the OS authenticator tolerates a missing group store and passes a null store name
		// on. The other authenticators call getName on it directly.
		GroupStoreConfig groupStoreConfig = config.getGroupStoreConfig();
		String groupStoreName = groupStoreConfig == null ? null : groupStoreConfig.getName();
		return new OsAuthenticator(storeFacade, groupStoreName, osFactory);
	}

	/**
	 * Creates LDAP context factory instance.
	 * @param config LDAP authenticator's config, cannot be null.
	 * @return LDAP context factory instance, never null.
	 * @throws AuthException if failed to get socket factory.
	 */
	private ILdapContextFactory newLdapContextFactory(LdapAuthenticatorConfig config) throws AuthException {
		String initialContextFactory = config.getInitialContextFactory();
		String providerUrl = config.getProviderUrl();
		SocketFactory socketFactory = null;
		// Without an SSL context name, a null socket factory is passed on. A name that is set but
		// fails to resolve raises AuthException here, while the authenticator is being created.
		if (config.getSslContextName() != null) {
			socketFactory = getSocketFactory(config.getSslContextName());
		}
		return new LdapContextFactory(initialContextFactory, providerUrl, socketFactory);
	}

	/**
	 * Creates nonce factory instance.
	 * @param config digest's config, cannot be null.
	 * @param maximumNonceAge maximum nonce age.
	 * @return nonce factory instance, never null.
	 */
	private INonceFactory newNonceFactory(DigestConfig config, Timescale maximumNonceAge) {
		// A new random key is drawn for every digest authenticator and is not stored anywhere.
		// nextInt may be negative; for example -1517363418 becomes the key "-1517363418".
		String privateKey = Integer.toString(random.nextInt());
		String digestAlgorithm = config.getAlgorithm();
		String digestProvider = config.getProvider();
		return new NonceFactory(privateKey, digestAlgorithm, digestProvider, maximumNonceAge);
	}

	/**
	 * Creates open password verifier instance.
	 * @param config open password verifier's config, cannot be null.
	 * @return open password verifier instance, never null.
	 */
	private IPasswordVerifier newOpenPasswordVerifier(OpenPasswordConfig config) {
		return new OpenPasswordVerifier();
	}

	/**
	 * Creates password verifier instance.
	 * @param config password verifier's config, cannot be null.
	 * @return password verifier instance, never null.
	 */
	private IPasswordVerifier newPasswordVerifier(IPasswordConfig config) {
		final IPasswordVerifier passwordVerifier;
		// The first matching type wins and a null config falls through to the exception, as in
		// newAuthenticator.
		if (config instanceof DigestPasswordConfig) {
			passwordVerifier = newDigestPasswordVerifier((DigestPasswordConfig) config);
		} else if (config instanceof OpenPasswordConfig) {
			passwordVerifier = newOpenPasswordVerifier((OpenPasswordConfig) config);
		} else {
			throw new IllegalArgumentException("Invalid password config \"" + config + "\".");
		}
		return passwordVerifier;
	}

	/**
	 * Creates search first ldap authenticator instance.
	 * @param config ldap authenticator's config, cannot be null.
	 * @return search first ldap authenticator instance, never null.
	 * @throws AuthException if failed to get socket factory.
	 */
	private IAuthenticator newSearchFirstLdapAuthenticator(SearchFirstLdapAuthenticatorConfig config)
			throws AuthException {
		String groupStoreName = config.getGroupStoreConfig().getName();
		ILdapContextFactory ldapContextFactory = newLdapContextFactory(config);
		String bindDn = config.getBindDn();
		String bindPassword = config.getBindPassword();
		String filterTemplate = config.getFilterTemplate();
		String attributeName = config.getAttributeName();
		return new SearchFirstLdapAuthenticator(storeFacade,
				groupStoreName,
				ldapContextFactory,
				bindDn,
				bindPassword,
				filterTemplate,
				attributeName);
	}

}
