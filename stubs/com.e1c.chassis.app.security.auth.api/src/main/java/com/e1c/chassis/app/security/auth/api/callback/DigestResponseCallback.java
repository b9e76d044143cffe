// Stand-in for the authentication API's digest response callback.
package com.e1c.chassis.app.security.auth.api.callback;

import javax.security.auth.callback.Callback;

/**
 * Asks the handler for the client's digest response; it stays null if the client sent none.
 */
public class DigestResponseCallback implements Callback {

	private DigestResponse digestResponse;

	public DigestResponse getDigestResponse() {
		return digestResponse;
	}

	public void setDigestResponse(DigestResponse digestResponse) {
		this.digestResponse = digestResponse;
	}

}
