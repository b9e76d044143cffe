// Stand-in for the authentication API's HTTP digest response.
package com.e1c.chassis.app.security.auth.api.callback;

/**
 * The values of the client's digest authorization; method is the HTTP request method.
 */
public class DigestResponse {

	private String realm;
	private String userName;
	private String digestUri;
	private String requestDigest;
	private String nonceCount;
	private String method;
	private String algorithm;
	private String messageQop;
	private String nonce;
	private String cnonce;

	public String getRealm() {
		return realm;
	}

	public void setRealm(String realm) {
		this.realm = realm;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getDigestUri() {
		return digestUri;
	}

	public void setDigestUri(String digestUri) {
		this.digestUri = digestUri;
	}

	public String getRequestDigest() {
		return requestDigest;
	}

	public void setRequestDigest(String requestDigest) {
		this.requestDigest = requestDigest;
	}

	public String getNonceCount() {
		return nonceCount;
	}

	public void setNonceCount(String nonceCount) {
		this.nonceCount = nonceCount;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public String getAlgorithm() {
		return algorithm;
	}

	public void setAlgorithm(String algorithm) {
		this.algorithm = algorithm;
	}

	public String getMessageQop() {
		return messageQop;
	}

	public void setMessageQop(String messageQop) {
		this.messageQop = messageQop;
	}

	public String getNonce() {
		return nonce;
	}

	public void setNonce(String nonce) {
		this.nonce = nonce;
	}

	public String getCnonce() {
		return cnonce;
	}

	public void setCnonce(String cnonce) {
		this.cnonce = cnonce;
	}

}
