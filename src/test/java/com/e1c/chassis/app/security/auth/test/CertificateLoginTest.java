/*
 * Checks that a certificate login to the "tls" domain turns the presented chain into a user
 * principal, plus the groups the file group store lists for that user, and that an empty chain is
 * refused. The test writes the instance files, starts the module through Host, then logs in twice
 * with a handler that hands a chain to the certificate callback.
 */
package com.e1c.chassis.app.security.auth.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.e1c.chassis.app.security.auth.api.callback.CertificatesCallback;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Set;

import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.FailedLoginException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Certificate login; the user is the chain's first subject DN in canonical form.
 */
class CertificateLoginTest {

	/**
	 * Wires one file group store into a certificate authenticator and that authenticator into the
	 * "tls" domain; "tls" is the name Host.login passes to the JAAS LoginContext.
	 */
	static final String AUTHENTICATION_YML = """
			storeConfigs:
			  - &groups !FileGroupStoreConfig
			    name: groups
			    file: ${instance.root}/config/groups.yml
			authenticatorConfigs:
			  - &certificate !CertificateAuthenticatorConfig
			    name: certificate
			    groupStoreConfig: *groups
			authDomainConfigs:
			  - name: tls
			    authenticatorConfigs: [*certificate]
			""";
	/**
	 * The user entry is written in exactly the lower-case form the test expects as the user
	 * principal, so that the group lookup keyed by that name finds admins.
	 */
	static final String GROUPS_YML = "groups: [{name: admins, users: [{name: 'cn=alice smith,o=example'}]}]\n";
	/** Self-signed, subject "O=Example, CN=Alice Smith". */
	static final String PEM = """
			-----BEGIN CERTIFICATE-----
			MIIBpzCCAU2gAwIBAgIUbDeuzC+9w5s7HGOmBd6S1LSmfWYwCgYIKoZIzj0EAwIw
			KDEQMA4GA1UECgwHRXhhbXBsZTEUMBIGA1UEAwwLQWxpY2UgU21pdGgwIBcNMjYx
			MjE3MTYxMjQxWhgPMjEyNjExMjMxNjEyNDFaMCgxEDAOBgNVBAoMB0V4YW1wbGUx
			FDASBgNVBAMMC0FsaWNlIFNtaXRoMFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE
			YGqg4pRFbFQO/rzRL7WV+ZcrxotkCqcn/roIq8JX3HptV2yNOFT150W7Fjsn5qHx
			22k5Bh9ADRSbhurcFHzjzqNTMFEwHQYDVR0OBBYEFFyAVf415PX5r5gcTDSlF8FX
			a6V4MB8GA1UdIwQYMBaAFFyAVf415PX5r5gcTDSlF8FXa6V4MA8GA1UdEwEB/wQF
			MAMBAf8wCgYIKoZIzj0EAwIDSAAwRQIhAPqBIYVcHx5BeTCxoIr63cyybzRabt5y
			eV5YTzoSZDDmAiAbHMpFgcQl9iXCPmefD7LLVkc/zf8uoljiLJuT+P9/4g==
			-----END CERTIFICATE-----
			""";

	/**
	 * JUnit gives each test a fresh directory, which serves as the instance root handed to Host.
	 */
	@TempDir
	Path root;

	@Test
	void logsInAsCertificateSubject() throws Exception {
		// Parses the PEM text with the platform's X.509 certificate factory; ASCII bytes suffice
		// because PEM is base64 text.
		X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(PEM.getBytes(StandardCharsets.US_ASCII)));
		// Written before the module starts so that its group store finds the files.
		Host.instance(root, AUTHENTICATION_YML, "config/groups.yml", GROUPS_YML);
		try (Host host = Host.start(root)) {
			// The expected strings are those Host.names builds: the user principal prefixed
			// "user:" and each group prefixed "group:".
			assertEquals(Set.of("user:cn=alice smith,o=example", "group:admins"), Host.login("tls", chain(List.of(certificate))));
			// An empty chain gives no subject to map, and the login must fail with
			// FailedLoginException specifically, not just any LoginException.
			assertThrows(FailedLoginException.class, () -> Host.login("tls", chain(List.of())));
		}
	}

	/**
	 * Answers only the first callback and casts it to CertificatesCallback; any other first
	 * callback would fail the cast.
	 */
	private static CallbackHandler chain(List<X509Certificate> certificates) {
		return callbacks -> ((CertificatesCallback) callbacks[0]).setCertificates(certificates);
	}
}
