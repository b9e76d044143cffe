/*
 * Turns a StoreConfig into a new IStore, choosing the implementation by the config's concrete
 * class: file-backed, in-memory or LDAP, for users or for groups. File stores pass the configured
 * path through the resolver, make it canonical under doPrivileged and pick a YAML or XML loader by
 * file name; user files also get plain-text or digest credential parameters. LDAP stores get an
 * LdapContextFactory built from the initial context factory and the provider URL, plus a socket
 * factory from sslContextFactory when an SSL context name is set. Path and SSL failures become
 * AuthException, and an unknown config class raises IllegalArgumentException.
 */
package com.e1c.chassis.app.security.auth.internal.store;

import com.e1c.annotations.Nonnull;
import com.e1c.chassis.app.security.auth.config.DigestAware;
import com.e1c.chassis.app.security.auth.config.FileGroupStoreConfig;
import com.e1c.chassis.app.security.auth.config.FileUserStoreConfig;
import com.e1c.chassis.app.security.auth.config.ICredentialConfig;
import com.e1c.chassis.app.security.auth.config.InMemoryGroupStoreConfig;
import com.e1c.chassis.app.security.auth.config.InMemoryUserStoreConfig;
import com.e1c.chassis.app.security.auth.config.LdapGroupStoreConfig;
import com.e1c.chassis.app.security.auth.config.LdapUserStoreConfig;
import com.e1c.chassis.app.security.auth.config.OpenPasswordConfig;
import com.e1c.chassis.app.security.auth.config.StoreConfig;
import com.e1c.chassis.app.security.auth.internal.AuthException;
import com.e1c.chassis.app.security.auth.internal.ldap.ILdapContextFactory;
import com.e1c.chassis.app.security.auth.internal.ldap.LdapContextFactory;
import com.e1c.chassis.app.security.ssl.api.ISslContextFactory;
import com.e1c.chassis.app.security.ssl.api.SslException;
import com.e1c.chassis.gears.string.IResolver;

import java.io.File;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;

class StoreFactory implements IStoreFactory
{

    /**
     * Used when a digest credential config names no algorithm.
     */
    public static final String DEFAULT_HASHING_ALGORITHM = "MD5";
    private final IResolver resolver;
    private final ISslContextFactory sslContextFactory;

    StoreFactory(IResolver resolver, ISslContextFactory sslContextFactory)
    {
        this.resolver = resolver;
        this.sslContextFactory = sslContextFactory;
    }

    @Override
    @Nonnull
    public IStore newStore(final StoreConfig config) throws AuthException
    {
        final IStore store;

        // The checks run in this order and the first matching class wins; a config that matches
        // none is rejected at the end.
        if (config instanceof FileUserStoreConfig)
        {
            store = newFileUserStore((FileUserStoreConfig)config);
        }
        else if (config instanceof FileGroupStoreConfig)
        {
            store = newFileGroupStore((FileGroupStoreConfig)config);
        }
        else if (config instanceof InMemoryGroupStoreConfig)
        {
            store = newInMemoryGroupStore((InMemoryGroupStoreConfig)config);
        }
        else if (config instanceof InMemoryUserStoreConfig)
        {
            store = newInMemoryUserStore((InMemoryUserStoreConfig)config);
        }
        else if (config instanceof LdapUserStoreConfig)
        {
            store = newLdapUserStore((LdapUserStoreConfig)config);
        }
        else if (config instanceof LdapGroupStoreConfig)
        {
            store = newLdapGroupStore((LdapGroupStoreConfig)config);
        }
        else
        {
            throw new IllegalArgumentException(
                    "Unsupported store config \"" + config + "\".");
        }

        return store;
    }

    @Nonnull
    private File getFile(String url) throws AuthException
    {
        try
        {
            // The resolver is applied to url before the path is made canonical, and both steps run
            // with this class's own privileges.
            return AccessController.doPrivileged((PrivilegedExceptionAction<File>)() ->
                    new File(resolver.resolve(url)).getCanonicalFile());
        }
        catch (PrivilegedActionException cause)
        {
            // getCanonicalFile may throw IOException; it arrives wrapped and is rethrown as
            // AuthException with the original cause.
            throw new AuthException(IMessageList.Messages.invalid_file__0(url), cause.getCause());
        }
    }

    @Nonnull
    private IStore newFileGroupStore(FileGroupStoreConfig config) throws AuthException
    {
        final File file = getFile(config.getFile());
        // Any file name not ending in ".yml" gets the XML loader.
        final IFileGroupLoader loader = isYml(file) ? new YamlFileGroupLoader(file)
                : new XmlFileGroupLoader(file);
        return new FileGroupStore(loader);
    }

    @Nonnull
    private IStore newFileUserStore(FileUserStoreConfig config) throws AuthException
    {
        final File file = getFile(config.getFile());
        final IFileUserLoader loader = isYml(file) ? new YamlFileUserLoader(file)
                : new XmlFileUserLoader(file);
        final ICredentialConfig credentialConfig = config.getCredentialConfig();
        ICredentialsStoreParameters params = null;
        // A missing credential config counts as plain text, just like OpenPasswordConfig.
        if (credentialConfig == null || credentialConfig instanceof OpenPasswordConfig)
        {
            params = ICredentialsStoreParameters.ofPlainText();
        }
        else if (credentialConfig instanceof DigestAware)
        {
            final DigestAware digestAware = (DigestAware)credentialConfig;
            final String algorithm = digestAware.getAlgorithm();
            // A digest config with a null algorithm yields digest parameters for
            // DEFAULT_HASHING_ALGORITHM; a named algorithm is passed through unchanged.
            params = ICredentialsStoreParameters.ofDigest(
                    algorithm == null ? DEFAULT_HASHING_ALGORITHM : algorithm);
        }
        else
        {
            throw new IllegalArgumentException("Unsupported credentials config type: "
                    + credentialConfig.getClass()
                    + ". Types must be validates by the schema.");
        }

        return new FileUserStore(loader, params);
    }

    @Nonnull
    private IStore newInMemoryGroupStore(InMemoryGroupStoreConfig config) throws AuthException
    {
        // The config carries nothing used here, so the store starts empty.
        return new InMemoryGroupStore();
    }

    @Nonnull
    private IStore newInMemoryUserStore(InMemoryUserStoreConfig config) throws AuthException
    {
        return new InMemoryUserStore();
    }

    private boolean isYml(File file)
    {
        // The suffix test is case-sensitive: "users.yml" selects YAML, while "users.yaml" or
        // "users.YML" select XML.
        return file.getName().endsWith(".yml");
    }

    @Nonnull
    private IStore newLdapGroupStore(LdapGroupStoreConfig config) throws AuthException
    {
		final String initialContextFactory = config.getInitialContextFactory();

		final String providerUrl = config.getProviderUrl();

		// Stays null when no SSL context name is configured, and LdapContextFactory then receives
		// that null.
		SocketFactory socketFactory = null;
		final String sslContextName = config.getSslContextName();
		if (sslContextName != null)
			socketFactory = newSocketFactory(sslContextName);

		final ILdapContextFactory contextFactory = 
				new LdapContextFactory(initialContextFactory, providerUrl, socketFactory);

		final String bindDn = config.getBindDn();
		final String bindPassword = config.getBindPassword();
		final String filterTemplate = config.getFilterTemplate();
		final String attributeName = config.getAttributeName();

		// Only the stored settings are passed on here; no directory connection is made at this
		// point.
		return new LdapGroupStore(contextFactory, bindDn, bindPassword, filterTemplate, attributeName);
	}

	/**
	 * Mirrors newLdapGroupStore, but takes separate attribute names for the user and the
	 * credential.
	 */
	@Nonnull
	private IStore newLdapUserStore(LdapUserStoreConfig config)
	{
		final String initialContextFactory = config.getInitialContextFactory();

		final String providerUrl = config.getProviderUrl();

		SocketFactory socketFactory = null;
		final String sslContextName = config.getSslContextName();
		if (sslContextName != null)
			socketFactory = newSocketFactory(sslContextName);

		final ILdapContextFactory contextFactory = 
				new LdapContextFactory(initialContextFactory, providerUrl, socketFactory);

		final String bindDn = config.getBindDn();
		final String bindPassword = config.getBindPassword();
		final String filterTemplate = config.getFilterTemplate();
		final String userAttributeName = config.getUserAttributeName();
		final String credentialAttributeName = config.getCredentialAttributeName();

		return new LdapUserStore(contextFactory, bindDn, bindPassword, filterTemplate,
				userAttributeName, credentialAttributeName);
	}

	/**
	 * Looks up the named SSLContext and returns its socket factory; a lookup failure becomes
	 * AuthException with the SslException as its cause.
	 */
	private SocketFactory newSocketFactory(String sslContextName) throws AuthException
	{
		final SSLContext sslContext;
		try
		{
			sslContext = sslContextFactory.getSslContext(sslContextName);
		}
		catch (SslException cause)
		{
			throw new AuthException(IMessageList.Messages.failed_to_create_socket_factory(), cause);
		}
		return sslContext.getSocketFactory();
	}
}
