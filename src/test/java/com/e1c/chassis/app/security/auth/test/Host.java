/*
 * Assembles a Spring context for the module under test. It registers the beans a host would
 * provide and lets a test add or override beans. It then scans the module's internal package,
 * refreshes, and calls every method annotated @Activate. close calls @Deactivate methods before
 * closing the context. Logins go through a JAAS LoginContext by domain name, and names turns the
 * resulting principals into sorted "user:" and "group:" strings that tests compare as sets.
 * Instance files are written under the root before start.
 */
package com.e1c.chassis.app.security.auth.test;

import com.e1c.chassis.app.config.app.spi.IConfigurationsTransformer;
import com.e1c.chassis.app.instance.api.IInstance;
import com.e1c.chassis.app.lifecycle.api.Activate;
import com.e1c.chassis.app.lifecycle.api.Deactivate;
import com.e1c.chassis.app.security.auth.api.GroupPrincipal;
import com.e1c.chassis.app.security.auth.api.UserPrincipal;
import com.e1c.chassis.app.security.ssl.api.ISslContextFactory;
import com.e1c.chassis.app.security.ssl.api.SslException;
import com.e1c.chassis.config.IConfiguratorFactory;
import com.e1c.chassis.config.yaml.YamlConfiguratorFactory;
import com.e1c.chassis.gears.env.IEnvironment;
import com.e1c.chassis.gears.env.OsType;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.annotation.Annotation;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Principal;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.util.ReflectionUtils;

/**
 * The host's part for the tests: the Spring context with the host's beans, scanning the module and
 * activating its beans as the framework's lifecycle does; logins go through plain JAAS.
 */
public final class Host implements AutoCloseable {

	/**
	 * Created empty so that beans can be registered before the single refresh in start.
	 */
	private final AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();

	private Host() {
	}

	/**
	 * Starts the module on the instance folder; beans adds beans, or replaces "environment" and
	 * "sslContextFactory" by registering them under those names.
	 */
	public static Host start(Path root, Consumer<AnnotationConfigApplicationContext> beans) {
		Host host = new Host();
		AnnotationConfigApplicationContext context = host.context;
		// Configuration is read from the config folder under root, where instance writes
		// authentication.yml.
		context.registerBean(IConfiguratorFactory.class, () -> new YamlConfiguratorFactory(root.resolve("config")));
		context.registerBean(IInstance.class, () -> () -> root);
		// Registered by name so that the beans consumer can replace it by registering again under
		// the same name, as KerberosLoginTest does to choose the OS type.
		context.registerBean("environment", IEnvironment.class, () -> () -> OsType.LINUX);
		// The default factory refuses every name with SslException, so only a test that replaces
		// it can reach LDAPS.
		context.registerBean("sslContextFactory", ISslContextFactory.class, () -> name -> {
			throw new SslException("No SSL context \"" + name + "\".");
		});
		// An anonymous implementation with an empty body; it compiles only because the interface
		// declares no abstract methods.
		context.registerBean(IConfigurationsTransformer.class, () -> new IConfigurationsTransformer() {
		});
		// Test beans go in after the defaults so that a same-named registration overrides them.
		beans.accept(context);
		// Scanning must come before refresh, which creates the beans.
		context.scan("com.e1c.chassis.app.security.auth.internal");
		context.refresh();
		// Activation runs only after refresh, so every bean already exists.
		host.callLifecycle(Activate.class);
		return host;
	}

	public static Host start(Path root) {
		return start(root, context -> {
		});
	}

	/** Writes config/authentication.yml and any further files (name, content pairs) under root. */
	public static Path instance(Path root, String authenticationYml, String... files) {
		write(root.resolve("config/authentication.yml"), authenticationYml);
		// files is read in pairs, name then content; an odd count throws
		// ArrayIndexOutOfBoundsException on the last name.
		for (int i = 0; i < files.length; i += 2) {
			write(root.resolve(files[i]), files[i + 1]);
		}
		return root;
	}

	public static void write(Path file, String content) {
		try {
			// Creating the parent directories lets names such as "config/groups.xml" work under a
			// fresh root.
			Files.createDirectories(file.getParent());
			Files.writeString(file, content);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public <T> T bean(Class<T> type) {
		return context.getBean(type);
	}

	/** Logs in to the domain and answers the names of the subject's principals, e.g. "user:alice". */
	public static Set<String> login(String domain, CallbackHandler handler) throws LoginException {
		// The two-argument LoginContext takes its entries from the JAAS Configuration in effect,
		// so the domain must be one the started module made known; otherwise construction throws
		// LoginException, as LoginTest's "nowhere" case expects.
		LoginContext login = new LoginContext(domain, handler);
		login.login();
		return names(login.getSubject().getPrincipals());
	}

	public static Set<String> names(Set<Principal> principals) {
		// A TreeSet sorts the names and collapses duplicates; the tests compare it only for set
		// equality.
		Set<String> names = new TreeSet<>();
		for (Principal principal : principals) {
			// Principals that are neither user nor group are marked "?", so they make any expected
			// set fail to match.
			String kind = principal instanceof UserPrincipal ? "user:" : principal instanceof GroupPrincipal ? "group:" : "?";
			names.add(kind + principal.getName());
		}
		return names;
	}

	/** Answers the name and password callbacks; any other callback is unsupported. */
	public static CallbackHandler namePassword(String name, String password) {
		// Answers the callbacks in array order; a null password is handed on as a null char array.
		return callbacks -> {
			for (Callback callback : callbacks) {
				if (callback instanceof NameCallback) {
					((NameCallback) callback).setName(name);
				} else if (callback instanceof PasswordCallback) {
					((PasswordCallback) callback).setPassword(password == null ? null : password.toCharArray());
				} else {
					throw new UnsupportedCallbackException(callback);
				}
			}
		};
	}

	@Override
	public void close() {
		// Deactivation runs before close, while the beans still exist.
		callLifecycle(Deactivate.class);
		context.close();
	}

	/**
	 * For every bean definition, fetches the bean and invokes, with no arguments and after making
	 * it accessible, each method on its class or supertypes that carries the phase annotation. A
	 * method that takes parameters would fail the invocation.
	 */
	private void callLifecycle(Class<? extends Annotation> phase) {
		for (String name : context.getBeanDefinitionNames()) {
			Object bean = context.getBean(name);
			ReflectionUtils.doWithMethods(bean.getClass(), method -> {
				ReflectionUtils.makeAccessible(method);
				ReflectionUtils.invokeMethod(method, bean);
			}, method -> method.isAnnotationPresent(phase));
		}
	}
}
