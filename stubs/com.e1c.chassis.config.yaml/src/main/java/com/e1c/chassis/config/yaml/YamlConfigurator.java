// Stand-in for the host framework's configurator of one YAML configuration file.
package com.e1c.chassis.config.yaml;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.Optional;
import java.util.Set;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.introspector.Property;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

import com.e1c.chassis.config.ConfigException;
import com.e1c.chassis.config.ConfigNotFoundException;
import com.e1c.chassis.config.IConfigurator;
import com.e1c.chassis.config.VersionedConfig;
import com.e1c.chassis.gears.time.Timescale;

/**
 * Reads and writes one configuration bean as a YAML file.
 * <p>
 * A local tag {@code !SimpleName} names the class of that simple name in the package of the
 * root bean type; global tags are allowed only for classes in that package or below it. The
 * version of the configuration is the file's last-modified time in milliseconds.
 * </p>
 *
 * @param <T> the root bean type.
 */
final class YamlConfigurator<T> implements IConfigurator<T> {

	private final Path file;

	private final Class<T> type;

	private final String beanPackage;

	YamlConfigurator(Path file, Class<T> type) {
		this.file = file;
		this.type = type;
		this.beanPackage = type.getPackageName();
	}

	@Override
	public T getConfig() {
		return load();
	}

	@Override
	public VersionedConfig<T> getVersionedConfig() {
		long version = version();
		return VersionedConfig.of(load(), version);
	}

	@Override
	public Optional<VersionedConfig<T>> getConfigIfVersionChanged(long oldVersion) {
		long version = version();
		return version == oldVersion ? Optional.empty() : Optional.of(VersionedConfig.of(load(), version));
	}

	@Override
	public void setConfig(T config) {
		validateConfig(config);
		String text = newYaml().dumpAs(config, Tag.MAP, null);
		try {
			Path parent = file.toAbsolutePath().getParent();
			if (parent != null) {
				Files.createDirectories(parent);
			}
			Files.writeString(file, text, StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new ConfigException("Cannot write configuration file " + file, e);
		}
	}

	@Override
	public <J> J createJavaBean(Class<J> beanType) {
		try {
			return beanType.getConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new ConfigException("Cannot create a bean of " + beanType.getName(), e);
		}
	}

	@Override
	public void validateConfig(T config) {
		if (config == null) {
			throw new ConfigException("Configuration is null");
		}
	}

	@Override
	public <K> K copyConfig(K config) {
		if (config == null) {
			return null;
		}
		@SuppressWarnings("unchecked")
		Class<K> copyType = (Class<K>) config.getClass();
		try {
			Yaml yaml = newYaml();
			return yaml.loadAs(yaml.dump(config), copyType);
		} catch (YAMLException e) {
			throw new ConfigException("Cannot copy " + copyType.getName(), e);
		}
	}

	private long version() {
		try {
			return Files.getLastModifiedTime(file).toMillis();
		} catch (NoSuchFileException e) {
			throw new ConfigNotFoundException("Configuration file " + file + " not found", e);
		} catch (IOException e) {
			throw new ConfigException("Cannot read configuration file " + file, e);
		}
	}

	private T load() {
		Object config;
		try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
			config = newYaml().loadAs(reader, type);
		} catch (NoSuchFileException e) {
			throw new ConfigNotFoundException("Configuration file " + file + " not found", e);
		} catch (IOException | YAMLException e) {
			throw new ConfigException("Cannot read configuration file " + file + ": " + e.getMessage(), e);
		}
		if (!type.isInstance(config)) {
			throw new ConfigException("Configuration file " + file + " does not hold a " + type.getName());
		}
		return type.cast(config);
	}

	private Yaml newYaml() {
		LoaderOptions loaderOptions = new LoaderOptions();
		String allowedPrefix = Tag.PREFIX + beanPackage + ".";
		loaderOptions.setTagInspector(tag -> tag.getValue().startsWith(allowedPrefix));
		DumperOptions dumperOptions = new DumperOptions();
		dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		return new Yaml(new BeanConstructor(loaderOptions), new BeanRepresenter(dumperOptions), dumperOptions,
				loaderOptions);
	}

	/**
	 * Resolves local tags {@code !SimpleName} to classes of the bean package.
	 */
	private final class BeanConstructor extends Constructor {

		BeanConstructor(LoaderOptions options) {
			super(options);
		}

		@Override
		protected Class<?> getClassForNode(Node node) {
			String tag = node.getTag().getValue();
			if (!tag.startsWith("!")) {
				return super.getClassForNode(node);
			}
			String name = beanPackage + "." + tag.substring(1);
			try {
				return Class.forName(name, false, type.getClassLoader());
			} catch (ClassNotFoundException e) {
				throw new YAMLException("Class not found for tag " + tag + ": " + name, e);
			}
		}
	}

	/**
	 * Tags beans of the bean package with local tags {@code !SimpleName} (dropped where the class
	 * is the declared property type), and writes {@link Timescale} as an ISO-8601 duration.
	 */
	private final class BeanRepresenter extends Representer {

		BeanRepresenter(DumperOptions options) {
			super(options);
			representers.put(Timescale.class, data -> representScalar(Tag.STR, data.toString()));
		}

		@Override
		protected MappingNode representJavaBean(Set<Property> properties, Object javaBean) {
			Class<?> beanClass = javaBean.getClass();
			if (beanClass.getPackageName().equals(beanPackage) && !classTags.containsKey(beanClass)) {
				addClassTag(beanClass, new Tag("!" + beanClass.getSimpleName()));
			}
			return super.representJavaBean(properties, javaBean);
		}
	}
}
