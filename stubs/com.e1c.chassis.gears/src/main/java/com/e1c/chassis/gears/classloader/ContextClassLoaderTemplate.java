// Stand-in for the host framework's context class loader helper.
package com.e1c.chassis.gears.classloader;

import java.util.function.Function;

/**
 * Runs code with a given class loader set as the current thread's context class loader.
 */
public class ContextClassLoaderTemplate {

	private final ClassLoader classLoader;

	public ContextClassLoaderTemplate(ClassLoader classLoader) {
		this.classLoader = classLoader;
	}

	/**
	 * Applies the action (passing the class loader) with the class loader set as context class
	 * loader, and restores the previous one afterwards.
	 */
	public <R> R execute(Function<ClassLoader, R> action) {
		Thread thread = Thread.currentThread();
		ClassLoader previous = thread.getContextClassLoader();
		thread.setContextClassLoader(classLoader);
		try {
			return action.apply(classLoader);
		} finally {
			thread.setContextClassLoader(previous);
		}
	}
}
