/*
 * Checks name and password logins end to end. Each test hands Host.instance a temporary root, the
 * authentication config and name/content pairs of store files, then starts a Host on that root in
 * try-with-resources. The tests then assert either the principals Host.login reports as "user:"
 * and "group:" strings or the LoginException it throws. The YAML uses anchors and aliases so that
 * domains share authenticator configs and authenticators share store configs, and its tags pick
 * each config class.
 */
package com.e1c.chassis.app.security.auth.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Set;

import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A domain's authenticators in order, the anonymous authenticator, and name and
 * password logins against file stores with open and digest passwords.
 */
class NamePasswordLoginTest {

	/**
	 * A handler that refuses the first callback it is given, so any authenticator that must ask
	 * for input fails. The anonymous logins below still succeed with it, so the anonymous
	 * authenticator asks for nothing.
	 */
	private static final CallbackHandler SERVES_NOTHING = callbacks -> {
		throw new UnsupportedCallbackException(callbacks[0]);
	};

	/**
	 * JUnit makes a fresh directory for each test, so no config or store file carries over between
	 * tests.
	 */
	@TempDir
	Path root;

	@Test
	void domainTriesItsAuthenticatorsInOrder() throws Exception {
		// In the store files, alice has credential "one" in first.yml and "two" in second.yml, and
		// bob exists only in second.yml; the two domains list authenticators a then b, and a then
		// guest.
		Host.instance(root, """
				storeConfigs:
				  - &first !FileUserStoreConfig {name: first, file: "${instance.root}/first.yml"}
				  - &second !FileUserStoreConfig {name: second, file: "${instance.root}/second.yml"}
				  - &groups !InMemoryGroupStoreConfig {name: groups}
				authenticatorConfigs:
				  - &a !DefaultNamePasswordAuthenticatorConfig
				    {name: a, userStoreConfig: *first, groupStoreConfig: *groups, passwordConfig: !OpenPasswordConfig {}}
				  - &b !DefaultNamePasswordAuthenticatorConfig
				    {name: b, userStoreConfig: *second, groupStoreConfig: *groups, passwordConfig: !OpenPasswordConfig {}}
				  - &guest !AnonymousAuthenticatorConfig {name: guest, user: guest, groups: [guests]}
				authDomainConfigs:
				  - {name: chain, authenticatorConfigs: [*a, *b]}
				  - {name: fallback, authenticatorConfigs: [*a, *guest]}
				""", "first.yml", "users: [{name: alice, credential: one}]",
				"second.yml", "users: [{name: alice, credential: two}, {name: bob, credential: three}]");
		try (Host host = Host.start(root)) {
			// Bob is unknown to a's store, so the chain moves on to b, and b's store accepts
			// "three".
			assertEquals(Set.of("user:bob"), Host.login("chain", Host.namePassword("bob", "three")));
			// Alice exists in a's store with a different password, so a rejects her outright and
			// the chain never reaches b, where "two" would have matched.
			assertThrows(FailedLoginException.class, () -> Host.login("chain", Host.namePassword("alice", "two")));
			// a cannot get a name and password from this handler, so the fallback domain moves on
			// to guest, which adds its configured user and group.
			assertEquals(Set.of("user:guest", "group:guests"), Host.login("fallback", SERVES_NOTHING));
			// assertThrows accepts any subclass, so this passes for a FailedLoginException too; it
			// only requires that neither authenticator lets the login through.
			assertThrows(LoginException.class, () -> Host.login("chain", SERVES_NOTHING));
		}
	}

	@Test
	void anonymousAuthenticatorAnswersItsUserAndGroups() throws Exception {
		Host.instance(root, """
				authenticatorConfigs:
				  - &guest !AnonymousAuthenticatorConfig {name: guest, user: guest, groups: [guests, readers]}
				authDomainConfigs:
				  - {name: open, authenticatorConfigs: [*guest]}
				""");
		try (Host host = Host.start(root)) {
			// Every group listed in the anonymous config becomes a "group:" principal next to the
			// single user.
			assertEquals(Set.of("user:guest", "group:guests", "group:readers"), Host.login("open", SERVES_NOTHING));
		}
	}

	@Test
	void xmlUserStoreWithYamlGroupStore() throws Exception {
		// The same FileUserStoreConfig type is pointed at an XML file here, with a default
		// namespace, while the group store reads YAML.
		Host.instance(root, """
				storeConfigs:
				  - &users !FileUserStoreConfig {name: users, file: "${instance.root}/users.xml"}
				  - &groups !FileGroupStoreConfig {name: groups, file: "${instance.root}/groups.yml"}
				authenticatorConfigs:
				  - &password !DefaultNamePasswordAuthenticatorConfig
				    {name: password, userStoreConfig: *users, groupStoreConfig: *groups, passwordConfig: !OpenPasswordConfig {}}
				authDomainConfigs:
				  - {name: web, authenticatorConfigs: [*password]}
				""", "users.xml", """
				<users xmlns="http://www.1c.ru/chassis/security/auth/userStore">
					<user name="alice" credential="secret"/>
					<user name="nocredential"/>
				</users>
				""", "groups.yml", "groups: [{name: admins, users: [{name: alice}]}, {name: staff, users: [{name: alice}]}]");
		try (Host host = Host.start(root)) {
			// The group file puts alice in both admins and staff, so the login yields one user and
			// two groups.
			assertEquals(Set.of("user:alice", "group:admins", "group:staff"), Host.login("web", Host.namePassword("alice", "secret")));
			assertThrows(FailedLoginException.class, () -> Host.login("web", Host.namePassword("alice", "wrong")));
			// The assertions expect an unknown user, and a user without a credential even with an
			// empty password, to be refused with some LoginException.
			assertThrows(LoginException.class, () -> Host.login("web", Host.namePassword("nobody", "secret")));
			assertThrows(LoginException.class, () -> Host.login("web", Host.namePassword("nocredential", "")));
			// A null name or a null password must be refused as a failed login rather than with
			// another exception.
			assertThrows(FailedLoginException.class, () -> Host.login("web", Host.namePassword(null, "secret")));
			assertThrows(FailedLoginException.class, () -> Host.login("web", Host.namePassword("alice", null)));
		}
	}

	@Test
	void digestPasswords() throws Exception {
		// Each store reads its credentials as digests, and its authenticator hashes the typed
		// password with the same algorithm. The domains are named after the algorithms so the loop
		// below can use one string as both.
		Host.instance(root, """
				storeConfigs:
				  - &sha !FileUserStoreConfig
				    {name: sha, file: "${instance.root}/sha.yml", credentialConfig: !DigestPasswordConfig {algorithm: SHA-256}}
				  - &md5 !FileUserStoreConfig
				    {name: md5, file: "${instance.root}/md5.yml", credentialConfig: !DigestPasswordConfig {algorithm: MD5}}
				  - &groups !FileGroupStoreConfig {name: groups, file: "${instance.root}/groups.yml"}
				authenticatorConfigs:
				  - &a !DefaultNamePasswordAuthenticatorConfig
				    {name: a, userStoreConfig: *sha, groupStoreConfig: *groups, passwordConfig: !DigestPasswordConfig {algorithm: SHA-256}}
				  - &b !DefaultNamePasswordAuthenticatorConfig
				    {name: b, userStoreConfig: *md5, groupStoreConfig: *groups, passwordConfig: !DigestPasswordConfig {algorithm: MD5}}
				authDomainConfigs:
				  - {name: SHA-256, authenticatorConfigs: [*a]}
				  - {name: MD5, authenticatorConfigs: [*b]}
				""", "sha.yml", "users: [{name: alice, credential: " + hex("SHA-256", "secret") + "}]",
				"md5.yml", "users: [{name: alice, credential: " + hex("MD5", "secret") + "}]",
				"groups.yml", "groups: [{name: admins, users: [{name: alice}]}]");
		try (Host host = Host.start(root)) {
			for (String algorithm : new String[] {"SHA-256", "MD5"}) {
				// alice's stored credential is the hex digest of "secret", so the typed "secret"
				// must be hashed the same way to match.
				assertEquals(Set.of("user:alice", "group:admins"), Host.login(algorithm, Host.namePassword("alice", "secret")));
				assertThrows(FailedLoginException.class, () -> Host.login(algorithm, Host.namePassword("alice", "wrong")));
			}
		}
	}

	/**
	 * Builds the stored credential: the lowercase hex digest of the UTF-8 password.
	 */
	private static String hex(String algorithm, String password) throws Exception {
		byte[] digest = MessageDigest.getInstance(algorithm).digest(password.getBytes(StandardCharsets.UTF_8));
		// BigInteger drops leading zero bytes, so the width is padded back to two digits per byte.
		// For example, SHA-256 gives 32 bytes and "%064x", and MD5 gives 16 bytes and "%032x".
		return String.format("%0" + digest.length * 2 + "x", new BigInteger(1, digest));
	}
}
