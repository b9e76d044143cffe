package com.e1c.chassis.app.security.auth.internal.authenticator;

import com.e1c.chassis.app.security.auth.api.callback.CertificatesCallback;
import com.e1c.chassis.app.security.auth.internal.store.IStoreFacade;
import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.x500.X500Principal;

/**
 * Certificate authenticator.
 */
class CertificateAuthenticator extends AbstractAuthenticator {

	/**
	 * Certificate authenticator related messages localization interface.
	 */
	@Localizable
	interface IMessagesList {

		IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

		@DefaultString("User certificate is missing.")
		String user_certificate_is_missing();

		@DefaultString("Failed to get user certificate.")
		String failed_to_get_user_certificate();
	}

	/**
	 * Initializes authenticator.
	 * @param storeFacade stores facade, cannot be null.
	 * @param groupStore name of the group store.
	 */
	CertificateAuthenticator(IStoreFacade storeFacade, String groupStore) {
		super(storeFacade, groupStore);
	}

	/**
	 * Returns name of the authenticated user.
	 * @param handler callback handler.
	 * @return name of the authenticated user.
	 * @throws UnsupportedCallbackException if the specified callback handler does not support the callback.
	 * @throws LoginException if login fails.
	 */
	@Override
	protected String getUser(CallbackHandler handler) throws UnsupportedCallbackException, LoginException {
		List<X509Certificate> certificates = getCertificates(handler);
		// This must run before get(0). A null or empty list would otherwise fail with an unchecked
		// exception instead of a login failure.
		verifyCertificates(certificates);
		// only first certificate is used
		X500Principal x500Principal = certificates.get(0).getSubjectX500Principal();
		// CANONICAL is the RFC 2253 form, lowercased with whitespace normalized. For example,
		// "CN=User, O=Org" becomes "cn=user,o=org", so the stores see one spelling per subject.
		return x500Principal.getName(X500Principal.CANONICAL);
	}

	/**
	 * Returns user certificates.
	 * @param handler callback handler.
	 * @return user certificates.
	 * @throws UnsupportedCallbackException if the specified callback handler does not support the callback.
	 * @throws LoginException if login fails.
	 */
	private List<X509Certificate> getCertificates(CallbackHandler handler)
			throws UnsupportedCallbackException,
				LoginException {
		CertificatesCallback callback = new CertificatesCallback();
		try {
			// An UnsupportedCallbackException from the handler propagates unchanged. Only an
			// IOException is turned into a LoginException.
			handler.handle(new Callback[] { callback });
		} catch (IOException e) {
			LoginException loginException = new LoginException(IMessagesList.Messages.failed_to_get_user_certificate());
			loginException.initCause(e);
			throw loginException;
		}
		return callback.getCertificates();
	}

	/**
	 * Verifies that user certificates are present.
	 * @param certificateChain user certificates after callback.
	 * @throws LoginException if certificates are missing.
	 */
	private void verifyCertificates(List<X509Certificate> certificateChain) throws LoginException {
		if (certificateChain == null || certificateChain.isEmpty()) {
			// FailedLoginException is a LoginException subtype, so callers catching LoginException
			// also see it.
			throw new FailedLoginException(IMessagesList.Messages.user_certificate_is_missing());
		}
	}

}
