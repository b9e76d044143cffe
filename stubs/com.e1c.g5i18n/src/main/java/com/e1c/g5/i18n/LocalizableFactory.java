// Stand-in for the host framework's factory of localizable message interfaces.
package com.e1c.g5.i18n;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.text.MessageFormat;

/**
 * Implements {@link Localizable} interfaces: each method answers its {@link DefaultString}
 * pattern formatted with the call's arguments.
 */
public final class LocalizableFactory {

	private LocalizableFactory() {
	}

	/**
	 * Creates an implementation of the given message interface.
	 *
	 * @throws IllegalArgumentException if the type is not an interface.
	 */
	public static <T> T create(Class<T> type) {
		if (!type.isInterface()) {
			throw new IllegalArgumentException(type.getName() + " is not an interface");
		}
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, new Handler(type)));
	}

	private static final class Handler implements InvocationHandler {

		private final Class<?> type;

		Handler(Class<?> type) {
			this.type = type;
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) {
			if (method.getDeclaringClass() == Object.class) {
				switch (method.getName()) {
				case "equals":
					return proxy == args[0];
				case "hashCode":
					return System.identityHashCode(proxy);
				default:
					return "Messages of " + type.getName();
				}
			}
			DefaultString text = method.getAnnotation(DefaultString.class);
			if (text == null) {
				throw new UnsupportedOperationException(method + " has no @DefaultString");
			}
			return MessageFormat.format(text.value(), args == null ? new Object[0] : args);
		}
	}
}
