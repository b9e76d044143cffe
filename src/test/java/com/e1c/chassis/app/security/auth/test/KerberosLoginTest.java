/*
 * Starts an in-process Kerberos KDC once for the class, with a service principal exported to a
 * keytab and a user with a password. It logs that user in with the JDK's Krb5LoginModule and keeps
 * the resulting Subject as the client. Each test writes an instance whose Kerberos authenticator
 * uses a copy of that keytab, obtains a first GSS token for the service as the client, and passes
 * it to the module through callbacks. Raw Kerberos and SPNEGO tokens, Linux and Windows
 * environments, and a non-Kerberos token are each tried.
 */
package com.e1c.chassis.app.security.auth.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.e1c.chassis.app.security.auth.api.callback.KerberosTokenCallback;
import com.e1c.chassis.app.security.auth.api.callback.internal.INativeOsAuthenticator;
import com.e1c.chassis.app.security.auth.api.callback.internal.OsAuthServerTokenSupplierCallback;
import com.e1c.chassis.app.security.auth.api.callback.internal.OsAuthenticatorProviderCallback;
import com.e1c.chassis.app.security.auth.api.callback.internal.OsAuthenticatorSupplierCallback;
import com.e1c.chassis.gears.env.IEnvironment;
import com.e1c.chassis.gears.env.OsType;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PrivilegedExceptionAction;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.AppConfigurationEntry.LoginModuleControlFlag;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Kerberos and OS (Negotiate) logins against a KDC on localhost, with a client
 * token made as a browser's would be.
 */
class KerberosLoginTest {

	static final String REALM = "EXAMPLE.COM";
	/**
	 * GSS-API object identifiers for the Kerberos v5 mechanism and for SPNEGO.
	 */
	static final String KERBEROS = "1.2.840.113554.1.2.2";
	static final String SPNEGO = "1.3.6.1.5.5.2";
	/**
	 * Bytes that are not a Kerberos token, used to check that such input makes both domains fail.
	 */
	static final byte[] NOT_KERBEROS = "NTLMSSP\0\1\0\0\0".getBytes();
	static final String GROUPS_XML = "<groups xmlns=\"http://www.1c.ru/chassis/security/auth/groupStore\">"
			+ "<group name=\"admins\"><user name=\"alice\"/></group></groups>";

	/**
	 * A static TempDir, shared by the whole class, holds the KDC's work files, its krb5.conf and
	 * the exported keytab.
	 */
	@TempDir
	static Path kdcDir;
	static SimpleKdcServer kdc;
	/**
	 * Logged in once in startKdc; token runs as this subject to use its Kerberos credentials.
	 */
	static Subject client;

	@TempDir
	Path root;

	@BeforeAll
	static void startKdc() throws Exception {
		kdc = new SimpleKdcServer();
		kdc.setWorkDir(kdcDir.toFile());
		kdc.setKdcHost("localhost");
		kdc.setKdcRealm(REALM);
		// UDP is off, so clients talk to the KDC over the single TCP port set below.
		kdc.setAllowUdp(false);
		// Binds an ephemeral port only to learn a free number, and closes it before the KDC binds
		// that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			kdc.setKdcTcpPort(socket.getLocalPort());
		}
		kdc.init();
		kdc.start();
		// The service principal is created without a password here and then exported to the keytab
		// that the module's authenticator reads.
		kdc.createPrincipal("HTTP/localhost@" + REALM);
		kdc.createPrincipal("alice@" + REALM, "secret");
		File keyTab = kdcDir.resolve("http.keytab").toFile();
		kdc.exportPrincipal("HTTP/localhost@" + REALM, keyTab);
		Path krb5Conf = kdcDir.resolve("krb5.conf");
		// HTTP@localhost stays HTTP/localhost where localhost has a longer canonical name.
		Files.writeString(krb5Conf, Files.readString(krb5Conf).replace("[libdefaults]", "[libdefaults]\n dns_canonicalize_hostname = false"));
		// Points the JDK's Kerberos code at the KDC's generated configuration for the whole JVM,
		// which is why the KDC is started only once.
		System.setProperty("java.security.krb5.conf", krb5Conf.toString());
		System.setProperty("KRB5_KTNAME", "FILE:" + keyTab);

		// An inline JAAS configuration for the client alone. Krb5LoginModule is asked for alice's
		// principal and gets her name and password through Host.namePassword.
		Configuration clientLogin = new Configuration() {
			@Override
			public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
				return new AppConfigurationEntry[] { new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
						LoginModuleControlFlag.REQUIRED, Map.of("principal", "alice@" + REALM)) };
			}
		};
		LoginContext login = new LoginContext("client", new Subject(), Host.namePassword("alice", "secret"), clientLogin);
		login.login();
		client = login.getSubject();
	}

	@AfterAll
	static void stopKdc() throws Exception {
		kdc.stop();
	}

	/** The client's first token for HTTP@localhost, as a browser makes it. */
	static byte[] token(String mechanism) throws Exception {
		return Subject.doAs(client, (PrivilegedExceptionAction<byte[]>) () -> {
			GSSManager manager = GSSManager.getInstance();
			// The host-based name HTTP@localhost maps to the HTTP/localhost principal in the
			// keytab, given the hostname canonicalization turned off above.
			GSSName service = manager.createName("HTTP@localhost", GSSName.NT_HOSTBASED_SERVICE);
			GSSContext context = manager.createContext(service, new Oid(mechanism), null, GSSContext.DEFAULT_LIFETIME);
			try {
				// Empty input makes initSecContext produce the initiator's first token; only that
				// token is needed, so the context is then disposed.
				return context.initSecContext(new byte[0], 0, 0);
			} finally {
				context.dispose();
			}
		});
	}

	static CallbackHandler kerberosToken(byte[] token) {
		// Answers only the first callback, which must be a KerberosTokenCallback or the cast
		// fails.
		return callbacks -> ((KerberosTokenCallback) callbacks[0]).setKerberosToken(token);
	}

	/** Starts the module with a Kerberos authenticator of the mechanism and an OS one, each in its domain. */
	Host start(String mechanism, OsType os) throws Exception {
		// The mechanism name is formatted into the Kerberos authenticator's configuration; the OS
		// authenticator has no group store.
		Host.instance(root, """
				storeConfigs:
				  - &groups !FileGroupStoreConfig
				    name: groups
				    file: ${instance.root}/config/groups.xml
				authenticatorConfigs:
				  - &kerberos !KerberosAuthenticatorConfig
				    name: kerberos
				    groupStoreConfig: *groups
				    keyTabFile: ${instance.root}/config/http.keytab
				    principal: HTTP/localhost@EXAMPLE.COM
				    mechanism: %s
				  - &os !OsAuthenticatorConfig
				    name: os
				authDomainConfigs:
				  - name: kerberos
				    authenticatorConfigs: [*kerberos]
				  - name: os
				    authenticatorConfigs: [*os]
				""".formatted(mechanism), "config/groups.xml", GROUPS_XML);
		// The configuration names the keytab under the instance root, so the exported keytab is
		// copied there before start.
		Files.copy(kdcDir.resolve("http.keytab"), root.resolve("config/http.keytab"));
		// Replaces the default environment bean so that the module sees the requested OS type.
		return Host.start(root, context -> context.registerBean("environment", IEnvironment.class, () -> () -> os));
	}

	@ParameterizedTest
	@ValueSource(strings = { "KERBEROS", "SPNEGO" })
	void kerberosAuthenticatorAcceptsClientToken(String mechanism) throws Exception {
		try (Host host = start(mechanism, OsType.LINUX)) {
			// Maps the parameter to the matching object identifier, so the client token is made
			// with the same mechanism the authenticator was configured with.
			byte[] token = token(mechanism.equals("KERBEROS") ? KERBEROS : SPNEGO);
			// The Kerberos domain answers the bare name "alice", which the groups file maps to
			// admins.
			assertEquals(Set.of("user:alice", "group:admins"), Host.login("kerberos", kerberosToken(token)));
		}
	}

	@ParameterizedTest
	@EnumSource(value = OsType.class, names = { "LINUX", "WINDOWS" })
	void osAuthenticatorAcceptsNegotiateToken(OsType os) throws Exception {
		try (Host host = start("SPNEGO", os)) {
			// A one-element array lets the handler lambda hand back the server token it receives.
			byte[][] serverToken = new byte[1][];
			// The OS domain answers the full principal with its realm, and no groups, since its
			// authenticator has no group store.
			assertEquals(Set.of("user:alice@" + REALM), Host.login("os", negotiate(token(SPNEGO), serverToken)));
			// The login must also produce a server token, which a web server would send back to
			// the client.
			assertNotNull(serverToken[0]);
		}
	}

	@Test
	void tokensThatAreNotKerberosFail() throws Exception {
		try (Host host = start("KERBEROS", OsType.LINUX)) {
			// The Kerberos domain must fail with FailedLoginException; for the OS domain any
			// LoginException is enough.
			assertThrows(FailedLoginException.class, () -> Host.login("kerberos", kerberosToken(NOT_KERBEROS)));
			assertThrows(LoginException.class, () -> Host.login("os", negotiate(NOT_KERBEROS, new byte[1][])));
		}
	}

	/** Answers the OS callbacks as a web server does: a new authenticator, the client's token. */
	static CallbackHandler negotiate(byte[] clientToken, byte[][] serverToken) {
		// Keeps the authenticator supplier between callbacks. The provider callback uses it, so
		// the supplier callback must have been handled first, or supplier[0].get() throws
		// NullPointerException.
		Supplier<?>[] supplier = new Supplier<?>[1];
		return callbacks -> {
			for (Callback callback : callbacks) {
				if (callback instanceof OsAuthenticatorSupplierCallback) {
					supplier[0] = ((OsAuthenticatorSupplierCallback) callback).getAuthenticatorSupplier();
				} else if (callback instanceof OsAuthenticatorProviderCallback) {
					((OsAuthenticatorProviderCallback) callback).setAuth((INativeOsAuthenticator) supplier[0].get());
					((OsAuthenticatorProviderCallback) callback).setClientToken(clientToken);
				} else {
					// Any other callback is cast to the server-token callback; a callback of
					// another type would fail the cast.
					serverToken[0] = ((OsAuthServerTokenSupplierCallback) callback).getServerToken();
				}
			}
		};
	}
}
