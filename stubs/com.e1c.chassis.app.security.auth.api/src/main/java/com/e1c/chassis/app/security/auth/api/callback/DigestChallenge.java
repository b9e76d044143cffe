// Stand-in for the authentication API's HTTP digest challenge.
package com.e1c.chassis.app.security.auth.api.callback;

/**
 * The values of a digest challenge to send to the client.
 */
public class DigestChallenge {

	private final String realm;
	private final String nonce;
	private final boolean stale;
	private final String algorithm;
	private final String qop;

	public DigestChallenge(String realm, String nonce, boolean stale, String algorithm, String qop) {
		this.realm = realm;
		this.nonce = nonce;
		this.stale = stale;
		this.algorithm = algorithm;
		this.qop = qop;
	}

	public String getRealm() {
		return realm;
	}

	public String getNonce() {
		return nonce;
	}

	/**
	 * @return true if the client's nonce had only expired, so a retry with the new one is enough.
	 */
	public boolean isStale() {
		return stale;
	}

	public String getAlgorithm() {
		return algorithm;
	}

	public String getQop() {
		return qop;
	}

}
