// Stand-in for the native GSSAPI acceptor library's per-exchange authenticator, done with the JDK's own GSS.
package com.e1c.chassis.auth.linux.gssapi;

import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Optional;

import javax.security.auth.Subject;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;

/**
 * Accepts one client's Negotiate exchange with a {@link GSSContext} made from the factory's
 * acceptor credential, inside {@link Subject#doAs} on the factory's keytab subject.
 * <p>
 * A token that the context rejects ends the exchange: a malformed token or one of an unsupported
 * mechanism is a client error, any other rejection an authentication error (the two are
 * exclusive). Further tokens are then answered {@code false} with the same error.
 */
final class GssApiAuthenticator implements IGssApiAuthenticator {
	private final String authScheme;
	private final Subject subject;
	private final GSSCredential credential;

	private GSSContext context;
	private boolean released;
	private boolean authenticated;
	private boolean authenticationError;
	private boolean clientError;
	private byte[] serverToken;
	private String errorText = ""; //$NON-NLS-1$
	private String clientFqn = ""; //$NON-NLS-1$

	GssApiAuthenticator(String authScheme, Subject subject, GSSCredential credential) {
		this.authScheme = authScheme;
		this.subject = subject;
		this.credential = credential;
	}

	@Override
	public synchronized boolean authenticate(byte[] clientToken) throws GssApiAuthenticationServerException {
		if (released) {
			throw new GssApiAuthenticationServerException("The authenticator has been released", null); //$NON-NLS-1$
		}
		if (authenticated) {
			return true;
		}
		if (authenticationError || clientError) {
			return false;
		}
		serverToken = null;
		if (clientToken == null || clientToken.length == 0) {
			fail(true, "The client sent no token"); //$NON-NLS-1$
			return false;
		}

		if (context == null) {
			try {
				context = doAs(() -> GSSManager.getInstance().createContext(credential));
			} catch (GSSException | RuntimeException e) {
				throw new GssApiAuthenticationServerException(
						"Cannot create the acceptor security context: " + e.getMessage(), e); //$NON-NLS-1$
			}
		}

		final GSSContext ctx = context;
		final byte[] out;
		try {
			out = doAs(() -> ctx.acceptSecContext(clientToken, 0, clientToken.length));
		} catch (GSSException e) {
			disposeContext();
			if (e.getMajor() == GSSException.NO_CRED) {
				throw new GssApiAuthenticationServerException(
						"The acceptor has no usable credential: " + e.getMessage(), e); //$NON-NLS-1$
			}
			fail(isClientFault(e), e.getMessage());
			return false;
		} catch (RuntimeException e) {
			disposeContext();
			throw new GssApiAuthenticationServerException("Accepting the client token failed: " + e.getMessage(), e); //$NON-NLS-1$
		}
		serverToken = out != null && out.length > 0 ? out : null;

		if (!ctx.isEstablished()) {
			return false;
		}
		try {
			clientFqn = ctx.getSrcName().toString();
		} catch (GSSException e) {
			disposeContext();
			throw new GssApiAuthenticationServerException("Cannot read the client's name: " + e.getMessage(), e); //$NON-NLS-1$
		}
		authenticated = true;
		return true;
	}

	@Override
	public synchronized boolean isAuthenticated() {
		return authenticated;
	}

	@Override
	public synchronized boolean isAuthenticationError() {
		return authenticationError;
	}

	@Override
	public synchronized boolean isClientError() {
		return clientError;
	}

	@Override
	public synchronized Optional<byte[]> getServerToken() {
		return serverToken == null ? Optional.empty() : Optional.of(serverToken.clone());
	}

	@Override
	public synchronized String getErrorText() {
		return errorText;
	}

	@Override
	public synchronized String getClientFqn() {
		return clientFqn;
	}

	@Override
	public String getAuthScheme() {
		return authScheme;
	}

	@Override
	public synchronized void release() {
		released = true;
		disposeContext();
	}

	@Override
	public synchronized String toString() {
		return "GssApiAuthenticator [authScheme=" + authScheme + ", authenticated=" + authenticated //$NON-NLS-1$ //$NON-NLS-2$
				+ ", clientFqn=" + clientFqn + ", errorText=" + errorText + ']'; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * A token the acceptor cannot parse, or of a mechanism it does not offer, is the client's fault.
	 */
	private static boolean isClientFault(GSSException e) {
		switch (e.getMajor()) {
		case GSSException.DEFECTIVE_TOKEN:
		case GSSException.BAD_MECH:
		case GSSException.BAD_NAMETYPE:
		case GSSException.BAD_BINDINGS:
			return true;
		default:
			return false;
		}
	}

	private void fail(boolean client, String text) {
		clientError = client;
		authenticationError = !client;
		errorText = text == null ? "" : text; //$NON-NLS-1$
	}

	private void disposeContext() {
		if (context != null) {
			try {
				context.dispose();
			} catch (GSSException e) {
				// Nothing more to free.
			}
			context = null;
		}
	}

	private <T> T doAs(GssAction<T> action) throws GSSException {
		try {
			return Subject.doAs(subject, (PrivilegedExceptionAction<T>)action::run);
		} catch (PrivilegedActionException e) {
			final Exception cause = e.getException();
			if (cause instanceof GSSException) {
				throw (GSSException)cause;
			}
			if (cause instanceof RuntimeException) {
				throw (RuntimeException)cause;
			}
			throw new IllegalStateException(cause);
		}
	}

	/**
	 * A GSS call to run as the keytab subject.
	 */
	@FunctionalInterface
	private interface GssAction<T> {
		T run() throws GSSException;
	}
}
