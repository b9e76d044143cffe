// Stand-in for the authentication API's digest challenge callback.
package com.e1c.chassis.app.security.auth.api.callback;

import javax.security.auth.callback.Callback;

/**
 * Hands the handler a digest challenge to send to the client.
 */
public class DigestChallengeCallback implements Callback {

	private final DigestChallenge digestChallenge;

	public DigestChallengeCallback(DigestChallenge digestChallenge) {
		this.digestChallenge = digestChallenge;
	}

	public DigestChallenge getDigestChallenge() {
		return digestChallenge;
	}

}
