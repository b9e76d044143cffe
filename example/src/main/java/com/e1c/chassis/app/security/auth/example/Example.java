/*
 * Runs the authentication module outside the framework as a command-line program. main registers
 * beans for the configuration factory, instance, environment, SSL and configurations transformer,
 * scans the module's internal package, refreshes the context and calls each bean's Activate
 * methods. Only then does it build a JAAS LoginContext for the named domain, and it calls the
 * Deactivate methods before the context closes. The exit code is 0 after a successful login and 1
 * after a LoginException.
 */
package com.e1c.chassis.app.security.auth.example;

import com.e1c.chassis.app.config.app.spi.IConfigurationsTransformer;
import com.e1c.chassis.app.instance.api.IInstance;
import com.e1c.chassis.app.lifecycle.api.Activate;
import com.e1c.chassis.app.lifecycle.api.Deactivate;
import com.e1c.chassis.app.security.ssl.api.ISslContextFactory;
import com.e1c.chassis.app.security.ssl.api.SslException;
import com.e1c.chassis.config.IConfiguratorFactory;
import com.e1c.chassis.config.yaml.YamlConfiguratorFactory;
import com.e1c.chassis.gears.env.IEnvironment;
import com.e1c.chassis.gears.env.OsType;

import java.lang.annotation.Annotation;
import java.nio.file.Path;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.util.ReflectionUtils;

/**
 * Does the host's part: starts the module in a Spring context as the framework does, then logs in
 * through plain JAAS and prints the subject's principals.
 * <p>
 * Arguments: instance folder, security domain, user name, password.
 */
public final class Example {

	private Example() {
	}

	public static void main(String[] args) throws Exception {
		// Made absolute once, so the instance root and the config folder below it name the same
		// place.
		Path root = Path.of(args[0]).toAbsolutePath();
		int status = 0;
		try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
			IInstance instance = () -> root;
			// Any os.name not starting with Windows, macOS too, counts as Linux.
			IEnvironment environment = () -> System.getProperty("os.name").startsWith("Windows") ? OsType.WINDOWS : OsType.LINUX;
			// Every request for an SSL context fails, so only configurations that name none can
			// work here.
			ISslContextFactory sslContextFactory = name -> {
				throw new SslException("No SSL context \"" + name + "\" in this example.");
			};
			context.registerBean(IConfiguratorFactory.class, () -> new YamlConfiguratorFactory(root.resolve("config")));
			context.registerBean(IInstance.class, () -> instance);
			context.registerBean(IEnvironment.class, () -> environment);
			context.registerBean(ISslContextFactory.class, () -> sslContextFactory);
			// Overrides nothing, so the interface's own default methods apply.
			context.registerBean(IConfigurationsTransformer.class, () -> new IConfigurationsTransformer() {
			});
			// Scanned after the registrations so those beans exist for the scanned components when
			// refresh creates them.
			context.scan("com.e1c.chassis.app.security.auth.internal");
			context.refresh();
			callLifecycle(context, Activate.class);
			try {
				// args[2] and args[3] are read only when a login module asks for a name or a
				// password.
				LoginContext login = new LoginContext(args[1], callbacks -> {
					for (Callback callback : callbacks) {
						if (callback instanceof NameCallback) {
							((NameCallback) callback).setName(args[2]);
						} else if (callback instanceof PasswordCallback) {
							((PasswordCallback) callback).setPassword(args[3].toCharArray());
						} else {
							throw new UnsupportedCallbackException(callback);
						}
					}
				});
				login.login();
				login.getSubject().getPrincipals().forEach(System.out::println);
			} catch (LoginException e) {
				System.out.println(e.getMessage());
				status = 1;
			}
			callLifecycle(context, Deactivate.class);
		}
		System.exit(status);
	}

	/**
	 * Calls each bean's methods that carry the lifecycle annotation, as the framework's lifecycle
	 * does. Spring makes them accessible, as the module opens its bean packages to it.
	 */
	private static void callLifecycle(AnnotationConfigApplicationContext context, Class<? extends Annotation> phase) {
		for (String name : context.getBeanDefinitionNames()) {
			Object bean = context.getBean(name);
			// Walks the bean's class and its superclasses; each annotated method is invoked with
			// no arguments.
			ReflectionUtils.doWithMethods(bean.getClass(), method -> {
				ReflectionUtils.makeAccessible(method);
				ReflectionUtils.invokeMethod(method, bean);
			}, method -> method.isAnnotationPresent(phase));
		}
	}
}
