/*
 * Accepts Kerberos service tokens from clients and maps them to user names. Initialization first
 * logs a fixed service principal in from a keytab through a JAAS login whose configuration is
 * built in memory, which fills the shared subject with the service keys. It then creates an
 * accept-only GSS credential under that subject. Each getUser call runs under the same subject,
 * takes a token from the callback handler, accepts it in a fresh GSS context and strips the realm
 * from the client name. doInitialize must finish before getUser, since the credential field stays
 * null until then.
 */
package com.e1c.chassis.app.security.auth.internal.authenticator;

import com.e1c.chassis.app.security.auth.api.callback.KerberosTokenCallback;
import com.e1c.chassis.app.security.auth.internal.AuthException;
import com.e1c.chassis.app.security.auth.internal.store.IStoreFacade;
import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

import java.io.IOException;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

class KerberosAuthenticator extends AbstractAuthenticator {

	/**
	 * JAAS application name; the in-memory configuration answers only for this name and returns
	 * null for any other.
	 */
	private static final String LOGIN_CONTEXT_NAME = "default"; //$NON-NLS-1$

	private static final String LOGIN_MODULE_NAME = "com.sun.security.auth.module.Krb5LoginModule"; //$NON-NLS-1$

	private static final String STORE_KEY_OPTION = "storeKey"; //$NON-NLS-1$

	private static final String IS_INITIATOR_OPTION = "isInitiator"; //$NON-NLS-1$

	private static final String DO_NOT_PROMPT_OPTION = "doNotPrompt"; //$NON-NLS-1$

	private static final String PRINCIPAL_OPTION = "principal"; //$NON-NLS-1$

	private static final String KEY_TAB_OPTION = "keyTab"; //$NON-NLS-1$

	private static final String USE_KEY_TAB_OPTION = "useKeyTab"; //$NON-NLS-1$

	/**
	 * Receives the principal and keys from the login module; shared by credential creation and
	 * every token acceptance.
	 */
	private final Subject subject = new Subject();

	private final String keyTab;

	private final String principal;

	private final String mechanism;

	/**
	 * Set once by createCredential during initialization and read by doGetUser for every token.
	 */
	private GSSCredential credential;

	KerberosAuthenticator(IStoreFacade storeFacade, String groupStoreName, String keyTab, String principal,
			String mechanism) {

		super(storeFacade, groupStoreName);

		this.keyTab = keyTab;
		this.principal = principal;
		this.mechanism = mechanism;
	}

	@Override
	protected void doInitialize() throws AuthException {

		super.doInitialize();

		// Login must come first: the acceptor credential is built from the keys that the login
		// stores in subject.
		login();
		createCredential();
	}

	@Override
	protected String getUser(final CallbackHandler handler) throws UnsupportedCallbackException, LoginException {

		try {

			// Runs token acceptance with subject's credentials so the GSS layer can find the
			// service keys.
			return Subject.doAs(subject, new PrivilegedExceptionAction<String>() {

				@Override
				public String run() throws UnsupportedCallbackException, LoginException {

					return getUserPrivileged(handler);
				}
			});

		} catch (PrivilegedActionException e) {

			// Checked exceptions from run come back wrapped; run declares only
			// UnsupportedCallbackException and LoginException, so the cause is rethrown as
			// whichever of the two it is.
			Throwable cause = e.getCause();

			if (cause instanceof UnsupportedCallbackException) {
				throw (UnsupportedCallbackException) cause;
			}

			throw (LoginException) cause;
		}
	}

	private void createCredential() throws AuthException {

		try {

			credential = Subject.doAs(subject, new PrivilegedExceptionAction<GSSCredential>() {

				@Override
				public GSSCredential run() throws GSSException {
					return createGssCredentialPrivileged();
				}
			});

		} catch (PrivilegedActionException e) {
			throw new AuthException(IMessagesList.Messages.failed_to_create_credential(), e.getCause());
		}
	}

	private GSSCredential createGssCredentialPrivileged() throws GSSException {

		GSSManager manager = GSSManager.getInstance();

		// Host-based service names take the form service@host, so the principal is reshaped: for
		// svc/host@REALM the realm is dropped, giving svc/host, and the slash becomes @, giving
		// svc@host.
		String literal = getNameLiteral();
		GSSName name = manager.createName(literal, GSSName.NT_HOSTBASED_SERVICE);

		// The mechanism is given as a dotted OID string; a malformed one throws GSSException,
		// which createCredential reports as an AuthException.
		Oid mech = new Oid(mechanism);

		// ACCEPT_ONLY means this credential can only verify incoming tokens; no expiry is
		// requested.
		return manager.createCredential(name, GSSCredential.INDEFINITE_LIFETIME, mech, GSSCredential.ACCEPT_ONLY);
	}

	private AppConfigurationEntry[] doGetAppConfigurationEntry(String name) {

		AppConfigurationEntry[] entries = null;

		if (LOGIN_CONTEXT_NAME.equals(name)) {

			Map<String, String> options = new HashMap<String, String>();

			// Krb5LoginModule options: read the key for principal from keyTab without prompting,
			// act as acceptor rather than initiator, and storeKey so the key is kept in the
			// subject for accepting tokens.
			options.put(USE_KEY_TAB_OPTION, Boolean.toString(true));
			options.put(KEY_TAB_OPTION, keyTab);
			options.put(PRINCIPAL_OPTION, principal);
			options.put(DO_NOT_PROMPT_OPTION, Boolean.toString(true));
			options.put(IS_INITIATOR_OPTION, Boolean.toString(false));
			options.put(STORE_KEY_OPTION, Boolean.toString(true));

			AppConfigurationEntry entry = new AppConfigurationEntry(LOGIN_MODULE_NAME,
					AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options);

			entries = new AppConfigurationEntry[] { entry };
		}

		return entries;
	}

	private String doGetUser(byte[] token) throws FailedLoginException, LoginException {

		GSSManager manager = GSSManager.getInstance();

		try {

			GSSContext context = manager.createContext(credential);

			try {

				// One call must complete the handshake; if the context is not established after
				// it, the token is rejected rather than continued.
				context.acceptSecContext(token, 0, token.length);

				if (!context.isEstablished()) {
					throw new FailedLoginException(IMessagesList.Messages.token_is_invalid());
				}

				return extractUser(context.getSrcName());

			} finally {
				// Each token gets its own context, disposed on success and failure alike.
				context.dispose();
			}

		} catch (GSSException e) {

			LoginException exception;

			// Major codes for a bad, replayed, stale or mismatched token mark the client's input
			// as wrong and map to FailedLoginException; any other GSS failure becomes a plain
			// LoginException.
			switch (e.getMajor()) {

			case GSSException.BAD_BINDINGS:
			case GSSException.BAD_MECH:
			case GSSException.OLD_TOKEN:
			case GSSException.DEFECTIVE_TOKEN:
			case GSSException.BAD_MIC:
			case GSSException.DUPLICATE_TOKEN:
				exception = new FailedLoginException(IMessagesList.Messages.token_is_invalid());
				break;

			default:
				exception = new LoginException(IMessagesList.Messages.failed_to_get_user());
				break;
			}

			exception.initCause(e);
			throw exception;
		}
	}

	private String extractUser(GSSName name) {

		String user = name.toString();

		// Drops the realm: user@REALM yields user; a name without @ is returned unchanged.
		int index = user.indexOf('@');

		if (index >= 0) {
			user = user.substring(0, index);
		}

		return user;
	}

	private String getNameLiteral() {

		String name = principal;

		int index = name.indexOf('@');

		if (index >= 0) {
			name = name.substring(0, index);
		}

		return name.replace('/', '@');
	}

	private byte[] getToken(CallbackHandler handler) throws UnsupportedCallbackException, LoginException {

		KerberosTokenCallback callback = new KerberosTokenCallback();

		try {
			// IOException from the handler becomes a LoginException; UnsupportedCallbackException
			// passes through unchanged.
			handler.handle(new Callback[] { callback });
		} catch (IOException e) {

			LoginException exception = new LoginException(IMessagesList.Messages.failed_to_get_user());
			exception.initCause(e);

			throw exception;
		}

		return callback.getKerberosToken();
	}

	private String getUserPrivileged(CallbackHandler handler) throws UnsupportedCallbackException, LoginException {

		byte[] token = getToken(handler);

		return doGetUser(token);
	}

	private void login() throws AuthException {

		LoginContext context = newLoginContext();

		try {
			context.login();
		} catch (LoginException e) {
			throw new AuthException(IMessagesList.Messages.failed_to_login(), e);
		}
	}

	private Configuration newConfiguration() {
		return new ConfigurationAdapter();
	}

	private LoginContext newLoginContext() throws AuthException {

		Configuration configuration = newConfiguration();

		try {
			// A null callback handler fits here because doNotPrompt keeps the login module from
			// asking for input.
			return new LoginContext(LOGIN_CONTEXT_NAME, subject, null, configuration);
		} catch (LoginException e) {
			throw new AuthException(IMessagesList.Messages.failed_to_create_login_context(), e);
		}
	}

	@Localizable
	interface IMessagesList {

		IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

		/**
		 * @return Failed to login.
		 */
		@DefaultString("Failed to login.")
		String failed_to_login();

		/**
		 * @return Failed to create login context.
		 */
		@DefaultString("Failed to create login context.")
		String failed_to_create_login_context();

		/**
		 * @return Failed to create credential.
		 */
		@DefaultString("Failed to create credential.")
		String failed_to_create_credential();

		/**
		 * @return Token is invalid.
		 */
		@DefaultString("Token is invalid.")
		String token_is_invalid();

		/**
		 * @return Failed to get user.
		 */
		@DefaultString("Failed to get user.")
		String failed_to_get_user();
	}

	/**
	 * Hands the in-memory entries to LoginContext directly instead of the JVM-wide JAAS
	 * configuration.
	 */
	private class ConfigurationAdapter extends Configuration {

		@Override
		public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
			return doGetAppConfigurationEntry(name);
		}
	}
}
