// Stand-in for the host framework's configurator factory.
package com.e1c.chassis.config;

/**
 * Gives configurators of named configurations.
 */
public interface IConfiguratorFactory {

	/**
	 * @return the configurator of the configuration with that name, read as beans of that type.
	 */
	<T> IConfigurator<T> getConfigurator(String name, Class<T> type);
}
