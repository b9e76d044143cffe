// Stand-in for the native GSSAPI acceptor library, done with the JDK's own GSS.
package com.e1c.chassis.auth.linux.gssapi;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Map;
import java.util.Objects;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.AppConfigurationEntry.LoginModuleControlFlag;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.Oid;

/**
 * Readies a Kerberos/SPNEGO acceptor from a keytab and makes one {@link IGssApiAuthenticator} per
 * client exchange.
 * <p>
 * The keytab is named as for the native Kerberos library: the {@value #KEYTAB_SETTING} system
 * property, else the {@value #KEYTAB_SETTING} environment variable, else
 * {@value #DEFAULT_KEYTAB}. A {@code FILE:} prefix is allowed; other keytab types are not.
 * <p>
 * The keytab login uses a {@link Configuration} of its own, so the JVM-wide one is neither read
 * nor needed.
 */
public class GssApiAuthenticatorFactory {
	/** Name of the system property and environment variable that name the keytab. */
	public static final String KEYTAB_SETTING = "KRB5_KTNAME"; //$NON-NLS-1$
	/** Keytab used when {@value #KEYTAB_SETTING} is not set, as for the native library. */
	public static final String DEFAULT_KEYTAB = "/etc/krb5.keytab"; //$NON-NLS-1$

	private static final String FILE_PREFIX = "FILE:"; //$NON-NLS-1$
	private static final String LOGIN_ENTRY = "gssapi-acceptor"; //$NON-NLS-1$
	private static final String KRB5_LOGIN_MODULE = "com.sun.security.auth.module.Krb5LoginModule"; //$NON-NLS-1$
	/** Kerberos V5 mechanism. */
	static final Oid KRB5_MECH = oid("1.2.840.113554.1.2.2"); //$NON-NLS-1$
	/** SPNEGO (Negotiate) pseudo-mechanism. */
	static final Oid SPNEGO_MECH = oid("1.3.6.1.5.5.2"); //$NON-NLS-1$

	private final Object sync = new Object();
	private String keyTab;
	private LoginContext loginContext;
	private Subject subject;
	private GSSCredential credential;

	/**
	 * Creates a factory that is not yet initialized.
	 */
	public GssApiAuthenticatorFactory() {
	}

	/**
	 * Logs in from the keytab and creates the acceptor credential.
	 *
	 * @throws GssApiAuthenticationServerException if the keytab cannot be found or used
	 * @throws IllegalStateException if already initialized
	 */
	public void initialize() throws GssApiAuthenticationServerException {
		synchronized (sync) {
			if (credential != null) {
				throw new IllegalStateException("Already initialized"); //$NON-NLS-1$
			}
			final String path = resolveKeyTab();

			final LoginContext lc;
			try {
				lc = new LoginContext(LOGIN_ENTRY, new Subject(), GssApiAuthenticatorFactory::noCallbacks,
						new KeyTabConfiguration(path));
				lc.login();
			} catch (LoginException e) {
				throw new GssApiAuthenticationServerException(
						"Kerberos login from keytab " + path + " failed: " + e.getMessage(), e); //$NON-NLS-1$ //$NON-NLS-2$
			}

			final Subject s = lc.getSubject();
			final GSSCredential cred;
			try {
				cred = Subject.doAs(s,
						(PrivilegedExceptionAction<GSSCredential>)() -> GSSManager.getInstance().createCredential(
								null, GSSCredential.INDEFINITE_LIFETIME, new Oid[] { KRB5_MECH, SPNEGO_MECH },
								GSSCredential.ACCEPT_ONLY));
			} catch (PrivilegedActionException | RuntimeException e) {
				final Throwable cause = e instanceof PrivilegedActionException ? e.getCause() : e;
				logout(lc);
				throw new GssApiAuthenticationServerException("Cannot create a Kerberos/SPNEGO acceptor credential from keytab " //$NON-NLS-1$
						+ path + ": " + cause.getMessage(), cause); //$NON-NLS-1$
			}

			keyTab = path;
			loginContext = lc;
			subject = s;
			credential = cred;
		}
	}

	/**
	 * Creates the authenticator for one client exchange.
	 *
	 * @param authScheme the authentication scheme, e.g. {@code Negotiate}
	 * @return a new authenticator
	 * @throws IllegalStateException if not initialized
	 */
	public IGssApiAuthenticator createAuthenticator(String authScheme) {
		Objects.requireNonNull(authScheme, "authScheme"); //$NON-NLS-1$
		synchronized (sync) {
			if (credential == null) {
				throw new IllegalStateException("Not initialized"); //$NON-NLS-1$
			}
			return new GssApiAuthenticator(authScheme, subject, credential);
		}
	}

	/**
	 * Drops the acceptor credential and logs out. Authenticators still in use fail afterwards. Does
	 * nothing if not initialized.
	 */
	public void release() {
		final GSSCredential cred;
		final LoginContext lc;
		synchronized (sync) {
			cred = credential;
			lc = loginContext;
			credential = null;
			loginContext = null;
			subject = null;
			keyTab = null;
		}
		if (cred != null) {
			try {
				cred.dispose();
			} catch (GSSException e) {
				// Nothing more to free.
			}
		}
		if (lc != null) {
			logout(lc);
		}
	}

	@Override
	public String toString() {
		synchronized (sync) {
			return "GssApiAuthenticatorFactory [keyTab=" + keyTab + ", initialized=" + (credential != null) + ']'; //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * Finds the keytab file, as the native library would.
	 */
	private static String resolveKeyTab() throws GssApiAuthenticationServerException {
		String source = "system property " + KEYTAB_SETTING; //$NON-NLS-1$
		String name = System.getProperty(KEYTAB_SETTING);
		if (name == null || name.isBlank()) {
			source = "environment variable " + KEYTAB_SETTING; //$NON-NLS-1$
			name = System.getenv(KEYTAB_SETTING);
		}
		if (name == null || name.isBlank()) {
			source = "default, " + KEYTAB_SETTING + " not set"; //$NON-NLS-1$ //$NON-NLS-2$
			name = DEFAULT_KEYTAB;
		}
		name = name.trim();
		if (name.startsWith(FILE_PREFIX)) {
			name = name.substring(FILE_PREFIX.length());
		} else if (name.matches("[A-Za-z][A-Za-z0-9_]+:.*")) { //$NON-NLS-1$
			// A one-letter prefix is a Windows drive, anything longer is a keytab type.
			throw new GssApiAuthenticationServerException(
					"Unsupported keytab type in " + name + " (" + source + "): only FILE: keytabs are supported", null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		if (name.isEmpty() || !Files.isReadable(Path.of(name))) {
			throw new GssApiAuthenticationServerException(
					"Keytab " + name + " (" + source + ") does not exist or cannot be read", null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		return name;
	}

	private static void noCallbacks(Callback[] callbacks)
			throws UnsupportedCallbackException {
		throw new UnsupportedCallbackException(callbacks[0], "No interaction during a keytab login"); //$NON-NLS-1$
	}

	private static void logout(LoginContext lc) {
		try {
			lc.logout();
		} catch (LoginException e) {
			// Nothing more to free.
		}
	}

	private static Oid oid(String value) {
		try {
			return new Oid(value);
		} catch (GSSException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * Login configuration with the one keytab acceptor entry, whatever name is asked for.
	 */
	private static final class KeyTabConfiguration extends Configuration {
		private final AppConfigurationEntry[] entries;

		KeyTabConfiguration(String keyTabPath) {
			final Map<String, String> options = Map.of( //
					"useKeyTab", "true", //$NON-NLS-1$ //$NON-NLS-2$
					"keyTab", keyTabPath, //$NON-NLS-1$
					"principal", "*", //$NON-NLS-1$ //$NON-NLS-2$
					"storeKey", "true", //$NON-NLS-1$ //$NON-NLS-2$
					"isInitiator", "false", //$NON-NLS-1$ //$NON-NLS-2$
					"doNotPrompt", "true"); //$NON-NLS-1$ //$NON-NLS-2$
			entries = new AppConfigurationEntry[] {
					new AppConfigurationEntry(KRB5_LOGIN_MODULE, LoginModuleControlFlag.REQUIRED, options) };
		}

		@Override
		public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
			return entries.clone();
		}
	}
}
