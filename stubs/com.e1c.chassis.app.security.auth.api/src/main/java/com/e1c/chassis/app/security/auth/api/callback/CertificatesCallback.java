// Stand-in for the authentication API's client certificates callback.
package com.e1c.chassis.app.security.auth.api.callback;

import java.security.cert.X509Certificate;
import java.util.List;

import javax.security.auth.callback.Callback;

/**
 * Asks the handler for the client's certificate chain, the client's own certificate first.
 */
public class CertificatesCallback implements Callback {

	private List<X509Certificate> certificates;

	public List<X509Certificate> getCertificates() {
		return certificates;
	}

	public void setCertificates(List<X509Certificate> certificates) {
		this.certificates = certificates;
	}

}
