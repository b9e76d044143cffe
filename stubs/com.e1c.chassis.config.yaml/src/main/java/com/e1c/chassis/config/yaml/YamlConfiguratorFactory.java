// Stand-in for the host framework's factory of YAML file configurators.
package com.e1c.chassis.config.yaml;

import java.nio.file.Path;
import java.util.Objects;

import com.e1c.chassis.config.IConfigurator;
import com.e1c.chassis.config.IConfiguratorFactory;

/**
 * Gives configurators that keep each named configuration in {@code <dir>/<name>.yml}.
 */
public class YamlConfiguratorFactory implements IConfiguratorFactory {

	private final Path dir;

	/**
	 * @param dir the directory of the configuration files.
	 */
	public YamlConfiguratorFactory(Path dir) {
		this.dir = Objects.requireNonNull(dir, "dir");
	}

	@Override
	public <T> IConfigurator<T> getConfigurator(String name, Class<T> type) {
		return new YamlConfigurator<>(dir.resolve(name + ".yml"), type);
	}
}
