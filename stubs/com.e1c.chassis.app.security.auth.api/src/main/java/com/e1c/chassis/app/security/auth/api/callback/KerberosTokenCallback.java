// Stand-in for the authentication API's Kerberos token callback.
package com.e1c.chassis.app.security.auth.api.callback;

import javax.security.auth.callback.Callback;

/**
 * Asks the handler for the client's Kerberos or SPNEGO token.
 */
public class KerberosTokenCallback implements Callback {

	private byte[] kerberosToken;

	public byte[] getKerberosToken() {
		return kerberosToken;
	}

	public void setKerberosToken(byte[] kerberosToken) {
		this.kerberosToken = kerberosToken;
	}

}
