/*
 * Runs an in-memory LDAP directory with plain and TLS listeners on loopback and fills it with two
 * people and two groups. The module is started once for the whole class, with an SSL context
 * factory that answers a client context trusting only the generated certificate. The
 * configuration's LDAP and LDAPS placeholders become the listeners' actual URLs before start. Each
 * test logs in through one domain, and the expected user name depends on the authenticator: the
 * full DN for some, the uid for others.
 */
package com.e1c.chassis.app.security.auth.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.e1c.chassis.app.security.ssl.api.ISslContextFactory;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.util.ObjectPair;
import com.unboundid.util.ssl.cert.PublicKeyAlgorithmIdentifier;
import com.unboundid.util.ssl.cert.SignatureAlgorithmIdentifier;
import com.unboundid.util.ssl.cert.X509Certificate;

import java.net.InetAddress;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Set;
import java.util.TreeSet;

import javax.naming.NamingException;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * LDAP authenticators and stores against an in-memory directory on localhost (LDAP
 * and LDAPS with a self-signed certificate made at run time), through the module's start and JAAS.
 */
class LdapLoginTest {

	static final String BASE = "dc=example,dc=com";
	static final String ALICE = "uid=alice,ou=people," + BASE;
	static final String BOB = "uid=bob,ou=people," + BASE;
	/**
	 * alice is a member of both groups, bob of staff alone.
	 */
	static final Set<String> ALICE_GROUPS = Set.of("group:admins", "group:staff");

	// LDAP is replaced by the provider URL, LDAPS by the LDAPS one.
	static final String AUTHENTICATION_YML = """
			storeConfigs:
			  - &groups !LdapGroupStoreConfig
			    {name: groups, providerUrl: 'LDAP', bindDn: cn=service, bindPassword: service,
			     filterTemplate: '(member={USERNAME})', attributeName: cn}
			  - &uidGroups !LdapGroupStoreConfig
			    {name: uidGroups, providerUrl: 'LDAP', bindDn: cn=service, bindPassword: service,
			     filterTemplate: '(member=uid={USERNAME},ou=people,dc=example,dc=com)', attributeName: cn}
			  - &sslGroups !LdapGroupStoreConfig
			    {name: sslGroups, providerUrl: 'LDAPS', sslContextName: test, bindDn: cn=service,
			     bindPassword: service, filterTemplate: '(member={USERNAME})', attributeName: cn}
			  - &users !LdapUserStoreConfig
			    {name: users, providerUrl: 'LDAP', bindDn: cn=service, bindPassword: service,
			     filterTemplate: '(uid={USERNAME})', userAttributeName: uid, credentialAttributeName: userPassword}
			authenticatorConfigs:
			  - &only !AuthenticationOnlyLdapAuthenticatorConfig
			    {name: only, providerUrl: 'LDAP', groupStoreConfig: *groups,
			     userDnTemplate: 'uid={USERNAME},ou=people,dc=example,dc=com'}
			  - &first !AuthenticationFirstLdapAuthenticatorConfig
			    {name: first, providerUrl: 'LDAP', groupStoreConfig: *uidGroups,
			     bindDnTemplate: 'uid={USERNAME},ou=people,dc=example,dc=com', filterTemplate: '(uid={USERNAME})', attributeName: uid}
			  - &search !SearchFirstLdapAuthenticatorConfig
			    {name: search, providerUrl: 'LDAP', groupStoreConfig: *groups,
			     bindDn: cn=service, bindPassword: service, filterTemplate: '(uid={USERNAME})'}
			  - &ssl !SearchFirstLdapAuthenticatorConfig
			    {name: ssl, providerUrl: 'LDAPS', sslContextName: test, groupStoreConfig: *sslGroups,
			     bindDn: cn=service, bindPassword: service, filterTemplate: '(uid={USERNAME})'}
			  - &store !DefaultNamePasswordAuthenticatorConfig
			    {name: store, userStoreConfig: *users, groupStoreConfig: *uidGroups, passwordConfig: !OpenPasswordConfig {}}
			authDomainConfigs:
			  - {name: only, authenticatorConfigs: [*only]}
			  - {name: first, authenticatorConfigs: [*first]}
			  - {name: search, authenticatorConfigs: [*search]}
			  - {name: ssl, authenticatorConfigs: [*ssl]}
			  - {name: store, authenticatorConfigs: [*store]}
			""";

	/**
	 * Static because the host that writes into it is started once, in the BeforeAll method.
	 */
	@TempDir
	static Path root;

	static InMemoryDirectoryServer server;
	static Host host;

	@BeforeAll
	static void start() throws Exception {
		// A self-signed certificate for CN=localhost, which the client's SSL context alone trusts.
		long now = System.currentTimeMillis();
		// Valid from one minute before now (60 000 ms) to one day after (86 400 000 ms), so that a
		// small clock difference cannot make the certificate not yet valid.
		ObjectPair<X509Certificate, KeyPair> generated = X509Certificate.generateSelfSignedCertificate(
				SignatureAlgorithmIdentifier.SHA_256_WITH_ECDSA, PublicKeyAlgorithmIdentifier.EC, 256,
				new DN("CN=localhost"), now - 60_000, now + 86_400_000);
		Certificate certificate = generated.getFirst().toCertificate();
		char[] pin = "pin".toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		// Loading with nulls creates an empty key store in memory.
		keys.load(null, null);
		keys.setKeyEntry("server", generated.getSecond().getPrivate(), pin, new Certificate[] {certificate});
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, pin);
		SSLContext serverSsl = SSLContext.getInstance("TLS");
		// The server side has only key managers: it presents the certificate and checks no client
		// certificates.
		serverSsl.init(keyManagers.getKeyManagers(), null, null);
		KeyStore trusted = KeyStore.getInstance("PKCS12");
		trusted.load(null, null);
		trusted.setCertificateEntry("server", certificate);
		TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trustManagers.init(trusted);
		SSLContext clientSsl = SSLContext.getInstance("TLS");
		// The client side has only trust managers, so it presents no certificate of its own.
		clientSsl.init(null, trustManagers.getTrustManagers(), null);

		InetAddress localhost = InetAddress.getLoopbackAddress();
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE);
		// A null schema turns off schema checking, so the entries below are stored as given.
		config.setSchema(null);
		// The service account exists only as additional bind credentials, not as a directory
		// entry, so searches never find it.
		config.addAdditionalBindCredentials("cn=service", "service");
		// Port 0 lets each listener pick a free port, which getListenPort reads back below.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", localhost, 0, null),
				InMemoryListenerConfig.createLDAPSConfig("ldaps", localhost, 0, serverSsl.getServerSocketFactory(), null));
		server = new InMemoryDirectoryServer(config);
		server.add("dn: " + BASE, "objectClass: domain", "dc: example");
		server.add("dn: ou=people," + BASE, "objectClass: organizationalUnit", "ou: people");
		server.add("dn: ou=groups," + BASE, "objectClass: organizationalUnit", "ou: groups");
		server.add("dn: " + ALICE, "objectClass: inetOrgPerson", "uid: alice", "cn: Alice", "sn: A", "userPassword: secret");
		server.add("dn: " + BOB, "objectClass: inetOrgPerson", "uid: bob", "cn: Bob", "sn: B", "userPassword: pw");
		server.add("dn: cn=admins,ou=groups," + BASE, "objectClass: groupOfNames", "cn: admins", "member: " + ALICE);
		server.add("dn: cn=staff,ou=groups," + BASE, "objectClass: groupOfNames", "cn: staff", "member: " + ALICE,
				"member: " + BOB);
		server.startListening();

		// LDAPS must be replaced first, since "LDAP" is a prefix of "LDAPS"; in the other order
		// "LDAPS" would become the plain URL followed by "S".
		String yml = AUTHENTICATION_YML.replace("LDAPS", "ldaps://localhost:" + server.getListenPort("ldaps") + "/" + BASE)
				.replace("LDAP", "ldap://localhost:" + server.getListenPort("ldap") + "/" + BASE);
		// instance returns root, so the files are written and the module started in one
		// expression; the replacement factory answers the client context whatever name it is asked
		// for.
		host = Host.start(Host.instance(root, yml), context -> context.registerBean("sslContextFactory",
				ISslContextFactory.class, () -> name -> clientSsl));
	}

	@AfterAll
	static void stop() {
		// The null checks cover a start that failed part way, before host or server was assigned.
		if (host != null) {
			host.close();
		}
		if (server != null) {
			// Passing true also closes the connections still open.
			server.shutDown(true);
		}
	}

	/**
	 * Copies the groups into a TreeSet so that the user name can be added; equals compares only
	 * membership.
	 */
	static Set<String> principals(String user, Set<String> groups) {
		Set<String> principals = new TreeSet<>(groups);
		principals.add("user:" + user);
		return principals;
	}

	@Test
	void authenticationOnlyAnswersBoundDn() throws Exception {
		// The "only" domain answers the DN built from its user DN template, so the user is the
		// full DN and groups are found by that DN.
		assertEquals(principals(ALICE, ALICE_GROUPS), Host.login("only", Host.namePassword("alice", "secret")));
	}

	@Test
	void authenticationFirstAnswersAttributeValue() throws Exception {
		// The "first" domain answers the uid attribute value, so its group store builds the member
		// DN from the plain name itself.
		assertEquals(principals("alice", ALICE_GROUPS), Host.login("first", Host.namePassword("alice", "secret")));
	}

	@Test
	void searchFirstAnswersFoundDnAfterRebind() throws Exception {
		// Search-first finds bob's entry, binds again as him, and answers the found DN; bob
		// belongs to staff alone.
		assertEquals(principals(BOB, Set.of("group:staff")), Host.login("search", Host.namePassword("bob", "pw")));
	}

	@Test
	void storesReadUserAndGroupsFromDirectory() throws Exception {
		// The store domain reads the name from the uid attribute and checks the password from
		// userPassword, with groups from the uid-based store.
		assertEquals(principals("alice", ALICE_GROUPS), Host.login("store", Host.namePassword("alice", "secret")));
	}

	@Test
	void ldapsThroughNamedSslContext() throws Exception {
		// The same search-first login, but over LDAPS through the SSL context named "test", with
		// groups also read over LDAPS.
		assertEquals(principals(ALICE, ALICE_GROUPS), Host.login("ssl", Host.namePassword("alice", "secret")));
	}

	@Test
	void wrongPasswordFailsAsLoginExceptionWithNamingCause() {
		// Refused bind through the context template, then refused rebind after the search.
		for (String domain : new String[] {"only", "search"}) {
			LoginException e = assertThrows(LoginException.class, () -> Host.login(domain, Host.namePassword("alice", "wrong")));
			// The domain name is passed as the assertion message, so a failure shows which domain
			// broke.
			assertInstanceOf(NamingException.class, e.getCause(), domain);
		}
	}

	@Test
	void wildcardAndUnknownNamesFindNoUser() {
		// Escaped, "a*" matches no uid, so alice's password does not log in as her.
		assertThrows(FailedLoginException.class, () -> Host.login("search", Host.namePassword("a*", "secret")));
		// An unknown name finds no user in the LDAP user store and fails with
		// FailedLoginException.
		assertThrows(FailedLoginException.class, () -> Host.login("store", Host.namePassword("nobody", "secret")));
	}
}
