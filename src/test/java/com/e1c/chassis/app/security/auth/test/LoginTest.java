/*
 * Checks a name-password login against file user and group stores through JAAS, then logout, a
 * wrong password and an unknown domain. The second test drives LoginModuleImpl by hand with the
 * options JAAS holds for "web": it logs in, aborts, then logs in as another user and commits, to
 * check that only the committed login's principals reach the subject.
 */
package com.e1c.chassis.app.security.auth.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.chassis.app.security.auth.spi.LoginModuleImpl;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A login to a security domain through JAAS, with the configuration an application writes;
 * the login module is also driven as a LoginContext drives it.
 */
class LoginTest {

	/**
	 * A name-password authenticator reads users from the YAML file and groups from the XML file;
	 * DigestLoginTest reuses GROUPS_XML.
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
			  - &password !DefaultNamePasswordAuthenticatorConfig
			    name: password
			    userStoreConfig: *users
			    groupStoreConfig: *groups
			    passwordConfig: !OpenPasswordConfig {}
			authDomainConfigs:
			  - name: web
			    authenticatorConfigs: [*password]
			""";
	static final String USERS_YML = "users: [{name: alice, credential: secret}, {name: bob, credential: pw}]\n";
	static final String GROUPS_XML = """
			<groups xmlns="http://www.1c.ru/chassis/security/auth/groupStore">
				<group name="admins"><user name="alice"/></group>
				<group name="staff"><user name="alice"/><user name="bob"/></group>
			</groups>
			""";

	@TempDir
	Path root;

	@Test
	void logsInToDomainAndLogsOut() throws Exception {
		Host.instance(root, AUTHENTICATION_YML, "config/users.yml", USERS_YML, "config/groups.xml", GROUPS_XML);
		try (Host host = Host.start(root)) {
			// A LoginContext of its own is kept here so that logout can be called on the same
			// login.
			LoginContext login = new LoginContext("web", Host.namePassword("alice", "secret"));
			login.login();
			assertEquals(Set.of("user:alice", "group:admins", "group:staff"), Host.names(login.getSubject().getPrincipals()));
			login.logout();
			// Logout must remove every principal the login added.
			assertTrue(login.getSubject().getPrincipals().isEmpty());

			assertThrows(LoginException.class, () -> Host.login("web", Host.namePassword("alice", "wrong")));
			// "nowhere" is no domain the module knows, so the LoginContext cannot even be created.
			assertThrows(LoginException.class, () -> Host.login("nowhere", Host.namePassword("alice", "secret")));
		}
	}

	@Test
	void abortDropsTheAbortedLoginsPrincipals() throws Exception {
		Host.instance(root, AUTHENTICATION_YML, "config/users.yml", USERS_YML, "config/groups.xml", GROUPS_XML);
		try (Host host = Host.start(root)) {
			String[] answer = {"alice", "secret"};
			Subject subject = new Subject();
			LoginModuleImpl module = new LoginModuleImpl();
			// The handler reads the answer array at each call, so changing its entries between
			// logins changes who logs in. The options come from the first JAAS entry for "web", as
			// held after the module started.
			module.initialize(subject, callbacks -> Host.namePassword(answer[0], answer[1]).handle(callbacks), new HashMap<>(),
					Configuration.getConfiguration().getAppConfigurationEntry("web")[0].getOptions());
			module.login();
			// Abort discards alice's pending login before any commit.
			module.abort();
			answer[0] = "bob";
			answer[1] = "pw";
			module.login();
			module.commit();
			// Only bob's user and group remain; none of alice's principals were added.
			assertEquals(Set.of("user:bob", "group:staff"), Host.names(subject.getPrincipals()));
		}
	}
}
