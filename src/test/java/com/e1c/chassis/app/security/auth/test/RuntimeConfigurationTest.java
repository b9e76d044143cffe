/*
 * Checks changes made while a host runs: stores reached through an IStoreLifecycleListener bean,
 * and stores, authenticators and domains added, refreshed and removed through
 * IManagedConfiguration. It also checks what IAuthenticatorsReader returns per type, and the
 * IConfigurator bean's versions before and after it writes the config file. Each test starts a
 * Host on a fresh temporary root in try-with-resources and fetches beans with host.bean. It then
 * judges logins by Host.login, where a set of "user:" and "group:" strings means success and a
 * LoginException means refusal.
 */
package com.e1c.chassis.app.security.auth.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.chassis.app.security.auth.api.authenticator.IAuthenticatorsReader;
import com.e1c.chassis.app.security.auth.api.store.IInMemoryUserStore;
import com.e1c.chassis.app.security.auth.config.AnonymousAuthenticatorConfig;
import com.e1c.chassis.app.security.auth.config.AuthConfig;
import com.e1c.chassis.app.security.auth.config.AuthDomainConfig;
import com.e1c.chassis.app.security.auth.config.AuthenticatorConfig;
import com.e1c.chassis.app.security.auth.config.CertificateAuthenticatorConfig;
import com.e1c.chassis.app.security.auth.config.DefaultNamePasswordAuthenticatorConfig;
import com.e1c.chassis.app.security.auth.config.FileGroupStoreConfig;
import com.e1c.chassis.app.security.auth.config.FileUserStoreConfig;
import com.e1c.chassis.app.security.auth.config.OpenPasswordConfig;
import com.e1c.chassis.app.security.auth.internal.login.IManagedConfiguration;
import com.e1c.chassis.app.security.auth.internal.store.IStore;
import com.e1c.chassis.app.security.auth.internal.store.IStoreLifecycleListener;
import com.e1c.chassis.config.IConfigurator;
import com.e1c.chassis.config.VersionedConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.AuthPermission;
import javax.security.auth.login.LoginException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * In-memory stores, run-time changes through IManagedConfiguration, the
 * authenticators reader and the configurator bean.
 */
class RuntimeConfigurationTest {

	@TempDir
	Path root;

	@Test
	void inMemoryUserStoreFilledAtRunTime() throws Exception {
		Host.instance(root, """
				storeConfigs:
				  - &memory !InMemoryUserStoreConfig {name: memory}
				  - &nogroups !InMemoryGroupStoreConfig {name: nogroups}
				authenticatorConfigs:
				  - &password !DefaultNamePasswordAuthenticatorConfig
				    {name: password, userStoreConfig: *memory, groupStoreConfig: *nogroups, passwordConfig: !OpenPasswordConfig {}}
				authDomainConfigs:
				  - {name: web, authenticatorConfigs: [*password]}
				""");
		// Filled by the listener below as stores are created and emptied as they are released, so
		// the test can reach a store object by its configured name.
		Map<String, IStore> stores = new HashMap<>();
		IStoreLifecycleListener listener = new IStoreLifecycleListener() {
			@Override
			public void afterNewStoreCreated(String name, IStore store) {
				stores.put(name, store);
			}

			@Override
			public void beforeStoreReleased(String name, IStore store) {
				stores.remove(name);
			}
		};
		// The listener is registered as a bean in the context passed to Host.start, so it is in
		// place before the host creates the "memory" store. The map lookup below depends on that.
		try (Host host = Host.start(root, context -> context.registerBean(IStoreLifecycleListener.class, () -> listener))) {
			// The cast relies on an InMemoryUserStoreConfig producing a store that implements
			// IInMemoryUserStore.
			IInMemoryUserStore users = (IInMemoryUserStore) stores.get("memory");
			assertThrows(LoginException.class, () -> Host.login("web", Host.namePassword("carol", "pw")));
			// add answers true for a user not yet in the store. The next login then succeeds at
			// once, with no refresh and no group principals, since the group store is empty.
			assertTrue(users.add("carol", "pw"));
			assertEquals(Set.of("user:carol"), Host.login("web", Host.namePassword("carol", "pw")));
			// remove answers true for a user that was there, and the login right after is refused
			// again.
			assertTrue(users.remove("carol"));
			assertThrows(LoginException.class, () -> Host.login("web", Host.namePassword("carol", "pw")));
			// Removing the store must call beforeStoreReleased, which drops it from the map.
			host.bean(IManagedConfiguration.class).removeStore("memory");
			assertFalse(stores.containsKey("memory"));
		}
	}

	@Test
	void managedConfigurationChangesLogins() throws Exception {
		// The config file is only "{}", so nothing exists until the managed configuration creates
		// it. The assertion below expects LoginTest.GROUPS_XML to put alice in admins and staff.
		Host.instance(root, "{}\n", "users.yml", "users: [{name: alice, credential: secret}]",
				"groups.xml", LoginTest.GROUPS_XML);
		try (Host host = Host.start(root)) {
			IManagedConfiguration configuration = host.bean(IManagedConfiguration.class);
			FileUserStoreConfig users = new FileUserStoreConfig();
			users.setName("users");
			users.setFile("${instance.root}/users.yml");
			FileGroupStoreConfig groups = new FileGroupStoreConfig();
			groups.setName("groups");
			groups.setFile("${instance.root}/groups.xml");
			DefaultNamePasswordAuthenticatorConfig password = new DefaultNamePasswordAuthenticatorConfig();
			password.setName("password");
			password.setUserStoreConfig(users);
			password.setGroupStoreConfig(groups);
			password.setPasswordConfig(new OpenPasswordConfig());
			AuthDomainConfig web = new AuthDomainConfig();
			web.setName("web");
			web.setAuthenticatorConfigs(List.of(password));
			// Created in dependency order: the stores before the authenticator that names them,
			// and the authenticator before the domain that lists it.
			configuration.createOrUpdateStore(users);
			configuration.createOrUpdateStore(groups);
			configuration.createOrUpdateAuthenticator(password);
			configuration.createOrUpdateSecurityDomain(web);
			assertEquals(Set.of("user:alice", "group:admins", "group:staff"), Host.login("web", Host.namePassword("alice", "secret")));

			// The store file changes on disk, yet the old password still logs in until
			// refreshStore. Host.login throwing here would fail the test, so the store must keep
			// what it read earlier.
			Host.write(root.resolve("users.yml"), "users: [{name: alice, credential: changed}]");
			Host.login("web", Host.namePassword("alice", "secret"));
			// After the refresh only the new credential works.
			configuration.refreshStore("users");
			Host.login("web", Host.namePassword("alice", "changed"));
			assertThrows(LoginException.class, () -> Host.login("web", Host.namePassword("alice", "secret")));

			// With the domain gone, even the current credential is refused.
			configuration.removeSecurityDomain("web");
			assertThrows(LoginException.class, () -> Host.login("web", Host.namePassword("alice", "changed")));
		}
	}

	@Test
	void creatingAnAuthenticatorNeedsTheLoginConfigurationPermission() throws Exception {
		// Only an empty config directory exists, so the host starts with no authentication config.
		Files.createDirectories(root.resolve("config"));
		try (Host host = Host.start(root)) {
			AnonymousAuthenticatorConfig guest = new AnonymousAuthenticatorConfig();
			guest.setName("guest");
			guest.setUser("guest");
			// Installed after the host started, this manager denies only AuthPermission
			// "setLoginConfiguration" and allows every other check. The assertion then shows that
			// creating an authenticator asks for that permission. On recent JDKs
			// setSecurityManager throws UnsupportedOperationException unless the JVM allows a
			// security manager.
			System.setSecurityManager(new SecurityManager() {
				@Override
				public void checkPermission(Permission permission) {
					if (permission.equals(new AuthPermission("setLoginConfiguration"))) {
						throw new SecurityException(permission.toString());
					}
				}
			});
			try {
				assertThrows(SecurityException.class, () -> host.bean(IManagedConfiguration.class).createOrUpdateAuthenticator(guest));
			} finally {
				// Removing the manager in finally keeps it from affecting later tests even if the
				// assertion fails; the manager allows this call because it permits everything but
				// the one permission.
				System.setSecurityManager(null);
			}
		}
	}

	@Test
	void readsDomainAuthenticatorConfigsByType() throws Exception {
		// The domain lists certificate, other, guest, which differs from the order of
		// authenticatorConfigs, so the assertions below show the reader keeps the domain's order.
		Host.instance(root, """
				storeConfigs:
				  - &groups !InMemoryGroupStoreConfig {name: groups}
				authenticatorConfigs:
				  - &guest !AnonymousAuthenticatorConfig {name: guest, user: guest}
				  - &certificate !CertificateAuthenticatorConfig {name: certificate, groupStoreConfig: *groups}
				  - &other !AnonymousAuthenticatorConfig {name: other, user: other}
				authDomainConfigs:
				  - {name: web, authenticatorConfigs: [*certificate, *other, *guest]}
				""");
		try (Host host = Host.start(root)) {
			IAuthenticatorsReader reader = host.bean(IAuthenticatorsReader.class);
			assertEquals(List.of("certificate", "other", "guest"), names(reader.readAuthenticatorConfigsForDomain("web", AuthenticatorConfig.class)));
			// Passing no types keeps all configs, the same result as passing the base
			// AuthenticatorConfig class.
			assertEquals(List.of("certificate", "other", "guest"), names(reader.readAuthenticatorConfigsForDomain("web")));
			// A type filter keeps only the configs of that class, still in domain order: here the
			// two anonymous ones.
			assertEquals(List.of("other", "guest"), names(reader.readAuthenticatorConfigsForDomain("web", AnonymousAuthenticatorConfig.class)));
			assertEquals(List.of("certificate"), names(reader.readAuthenticatorConfigsForDomain("web", CertificateAuthenticatorConfig.class)));
			// Asking for a domain that does not exist must throw, not return an empty list.
			assertThrows(RuntimeException.class, () -> reader.readAuthenticatorConfigsForDomain("nowhere", AuthenticatorConfig.class));
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	void configuratorBeanWithAndWithoutFile() throws Exception {
		Files.createDirectories(root.resolve("config"));
		try (Host host = Host.start(root)) {
			IConfigurator<AuthConfig> configurator = host.bean(IConfigurator.class);
			// With no authentication.yml the version is -1. Asking whether -1 changed still
			// returns a config, an empty one.
			assertEquals(-1L, configurator.getVersionedConfig().getVersion());
			VersionedConfig<AuthConfig> changed = configurator.getConfigIfVersionChanged(-1L).orElseThrow();
			assertEquals(-1L, changed.getVersion());
			assertTrue(changed.getConfig().getAuthDomainConfigs().isEmpty());
			assertThrows(LoginException.class, () -> Host.login("web", Host.namePassword("alice", "secret")));

			// The config from getConfig is changed in place and handed back. setConfig writes
			// config/authentication.yml, and the version then becomes that file's last-modified
			// time in milliseconds.
			AuthConfig config = configurator.getConfig();
			AuthDomainConfig web = new AuthDomainConfig();
			web.setName("web");
			config.getAuthDomainConfigs().add(web);
			configurator.setConfig(config);
			assertEquals("web", configurator.getConfig().getAuthDomainConfigs().get(0).getName());
			VersionedConfig<AuthConfig> stored = configurator.getVersionedConfig();
			assertEquals(Files.getLastModifiedTime(root.resolve("config/authentication.yml")).toMillis(), stored.getVersion());
			// Asking with the current version gives an empty Optional once the file exists, unlike
			// the -1 case above.
			assertFalse(configurator.getConfigIfVersionChanged(stored.getVersion()).isPresent());
		}
	}

	/**
	 * Keeps the list order so that the assertions check the order of the authenticators as well as
	 * their names.
	 */
	private static List<String> names(List<AuthenticatorConfig> configs) {
		return configs.stream().map(AuthenticatorConfig::getName).toList();
	}
}
