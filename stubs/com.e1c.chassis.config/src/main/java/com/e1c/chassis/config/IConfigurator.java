// Stand-in for the host framework's configurator of one named configuration.
package com.e1c.chassis.config;

import java.util.Optional;

/**
 * Reads and writes one named configuration as a bean.
 *
 * @param <T> the configuration bean type.
 */
public interface IConfigurator<T> {

	/**
	 * @throws ConfigNotFoundException if the configuration does not exist.
	 */
	T getConfig();

	/**
	 * @throws ConfigNotFoundException if the configuration does not exist.
	 */
	VersionedConfig<T> getVersionedConfig();

	/**
	 * @return the configuration if its version differs from the given one, else empty.
	 * @throws ConfigNotFoundException if the configuration does not exist.
	 */
	Optional<VersionedConfig<T>> getConfigIfVersionChanged(long oldVersion);

	/**
	 * Stores the configuration.
	 */
	void setConfig(T config);

	/**
	 * @return a new bean of the type.
	 */
	<J> J createJavaBean(Class<J> type);

	/**
	 * @throws ConfigException if the configuration is not valid.
	 */
	void validateConfig(T config);

	/**
	 * @return a deep copy of the configuration bean.
	 */
	<K> K copyConfig(K config);
}
