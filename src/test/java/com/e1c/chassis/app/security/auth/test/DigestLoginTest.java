/*
 * Exercises HTTP Digest login. A first login without a response fails and leaves a challenge, a
 * response computed from that challenge's nonce then logs in, and bad responses get a fresh
 * challenge. One handler serves every login: the test steers it through the response field and
 * reads what it saw through the challenge field, so both fields are reset before each login whose
 * outcome is checked. The stored credential is base64 of the same HA1 that respond derives from
 * the password.
 */
package com.e1c.chassis.app.security.auth.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.e1c.chassis.app.security.auth.api.callback.DigestChallenge;
import com.e1c.chassis.app.security.auth.api.callback.DigestChallengeCallback;
import com.e1c.chassis.app.security.auth.api.callback.DigestResponse;
import com.e1c.chassis.app.security.auth.api.callback.DigestResponseCallback;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Set;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * HTTP Digest login; "web" keeps nonces fresh for a minute, "brief" for 0.2 s.
 */
class DigestLoginTest {

	/**
	 * The two authenticators share the stores and one digest setting through YAML anchors and
	 * differ only in maximum nonce age, one minute against 0.2 seconds, so that a short sleep can
	 * reach the stale case.
	 */
	static final String AUTHENTICATION_YML = """
			storeConfigs:
			  - &users !FileUserStoreConfig
			    name: users
			    file: ${instance.root}/config/users.yml
			  - &groups !FileGroupStoreConfig
			    name: groups
			    file: ${instance.root}/config/groups.xml
			authenticatorConfigs:
			  - &digest !DigestAuthenticatorConfig
			    name: digest
			    userStoreConfig: *users
			    groupStoreConfig: *groups
			    digestConfig: &md5 {realm: test, algorithm: MD5}
			    maximumNonceAge: PT1M
			  - &brief !DigestAuthenticatorConfig
			    name: brief
			    userStoreConfig: *users
			    groupStoreConfig: *groups
			    digestConfig: *md5
			    maximumNonceAge: PT0.2S
			authDomainConfigs:
			  - name: web
			    authenticatorConfigs: [*digest]
			  - name: brief
			    authenticatorConfigs: [*brief]
			""";

	@TempDir
	Path root;

	/** Answers the digest response (none while null) and keeps the last challenge. */
	DigestResponse response;
	/**
	 * Set by the handler when the server sends a challenge; it stays null on a login that sends
	 * none.
	 */
	DigestChallenge challenge;
	/**
	 * Handles each callback in turn; any other kind raises UnsupportedCallbackException, which
	 * fails the login.
	 */
	final CallbackHandler client = callbacks -> {
		for (Callback callback : callbacks) {
			if (callback instanceof DigestResponseCallback c) {
				c.setDigestResponse(response);
			} else if (callback instanceof DigestChallengeCallback c) {
				challenge = c.getDigestChallenge();
			} else {
				throw new UnsupportedCallbackException(callback);
			}
		}
	};

	@BeforeEach
	void writeInstance() {
		// The hex MD5 of "alice:test:secret" is base64-encoded as alice's credential; realm and
		// password must match those that respond hashes, or no response could match.
		String credential = Base64.getEncoder().encodeToString(md5("alice:test:secret").getBytes(StandardCharsets.US_ASCII));
		Host.instance(root, AUTHENTICATION_YML, "config/users.yml", "users: [{name: alice, credential: " + credential + "}]\n",
				"config/groups.xml", LoginTest.GROUPS_XML);
	}

	@Test
	void logsInWithResponseToChallenge() throws Exception {
		try (Host host = Host.start(root)) {
			// This login sends no response, so it must fail and leave the server's challenge.
			DigestChallenge first = challenge("web");
			assertEquals("test", first.getRealm());
			assertEquals("MD5", first.getAlgorithm());
			// "auth" is also the qop that respond puts in its digest.
			assertEquals("auth", first.getQop());
			assertFalse(first.isStale());

			// Clearing challenge first lets the assertNull below prove that the successful login
			// sent no new challenge.
			response = respond(first.getNonce(), "secret");
			challenge = null;
			// The groups come from LoginTest.GROUPS_XML, which puts alice in admins and staff.
			assertEquals(Set.of("user:alice", "group:admins", "group:staff"), Host.login("web", client));
			assertNull(challenge);
		}
	}

	@Test
	void wrongForgedIncompleteOrStaleResponseGetsNewChallenge() throws Exception {
		try (Host host = Host.start(root)) {
			// One genuine nonce serves the next three cases, each spoiled in a single way, and
			// every one must get a new, non-stale challenge.
			String nonce = challenge("web").getNonce();
			response = respond(nonce, "wrong");
			assertRechallenged("web", false);

			// Flipping the lowest bit of the last decoded byte changes the nonce's content while
			// keeping it valid base64.
			byte[] forged = Base64.getDecoder().decode(nonce);
			forged[forged.length - 1] ^= 1;
			response = respond(Base64.getEncoder().encodeToString(forged), "secret");
			assertRechallenged("web", false);

			response = respond(nonce, "secret");
			// Without a cnonce the qop=auth response is incomplete, though its digest was computed
			// with one.
			response.setCnonce(null);
			assertRechallenged("web", false);

			// A value that is not base64 cannot be decoded as a nonce at all.
			response = respond("not a nonce", "secret");
			assertRechallenged("web", false);

			// The brief domain's nonce is fresh when issued, but after 300 ms it is older than the
			// 0.2 s limit, so the new challenge must be marked stale, unlike the earlier cases.
			response = respond(challenge("brief").getNonce(), "secret");
			Thread.sleep(300);
			assertRechallenged("brief", true);
		}
	}

	/**
	 * Clears both fields so the handler sends no response and the challenge returned is the one
	 * this failing login produced.
	 */
	private DigestChallenge challenge(String domain) {
		response = null;
		challenge = null;
		assertThrows(LoginException.class, () -> Host.login(domain, client));
		return challenge;
	}

	/**
	 * If no challenge came, challenge stays null and isStale throws NullPointerException, which
	 * also fails the test.
	 */
	private void assertRechallenged(String domain, boolean stale) {
		challenge = null;
		assertThrows(LoginException.class, () -> Host.login(domain, client));
		assertEquals(stale, challenge.isStale());
		assertNotNull(challenge.getNonce());
	}

	/** The client's part as RFC 2617 does it with qop auth. */
	private static DigestResponse respond(String nonce, String password) {
		// HA1 is md5("alice:test:" + password), HA2 is md5("GET:/index"), and the request digest
		// is md5 of HA1:nonce:00000001:0a4f113b:auth:HA2. Every value set here must equal the one
		// hashed below.
		DigestResponse r = new DigestResponse();
		r.setRealm("test");
		r.setUserName("alice");
		r.setAlgorithm("MD5");
		r.setMessageQop("auth");
		r.setMethod("GET");
		r.setDigestUri("/index");
		r.setNonce(nonce);
		r.setNonceCount("00000001");
		r.setCnonce("0a4f113b");
		String ha1 = md5("alice:test:" + password);
		r.setRequestDigest(md5(ha1 + ":" + nonce + ":00000001:0a4f113b:auth:" + md5("GET:/index")));
		return r;
	}

	/**
	 * Answers the lower-case hex of the MD5 of the UTF-8 bytes; MessageDigest's checked exception
	 * is rethrown unchecked.
	 */
	private static String md5(String text) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
