/*
 * Loads a YAML user store into a caller-supplied map from user name to decoded credential.
 * readConfig obtains UserStoreDataConfig from YamlConfiguratorFactory, passing the file's parent
 * directory and its base name, and wraps ConfigException in AuthException. load then puts each
 * listed user into the map.
 */
package com.e1c.chassis.app.security.auth.internal.store;

import com.e1c.chassis.app.security.auth.config.store.users.User;
import com.e1c.chassis.app.security.auth.config.store.users.UserStoreDataConfig;
import com.e1c.chassis.app.security.auth.internal.AuthException;
import com.e1c.chassis.config.ConfigException;
import com.e1c.chassis.config.yaml.YamlConfiguratorFactory;

import java.io.File;
import java.nio.file.Path;
import java.util.Map;

public class YamlFileUserLoader implements IFileUserLoader {

	private final File configFile;

	public YamlFileUserLoader(File configFile) {
		this.configFile = configFile;
	}

	@Override
	public void load(Map<String, String> map, IPasswordDecoder passwordDecoder) throws AuthException {
		UserStoreDataConfig config = readConfig();
		for (User user : config.getUsers()) {
			String credential = null;
			// Users without a credential are kept with a null value, and the decoder is never
			// called for them. A later user with the same name replaces the earlier entry.
			if (user.getCredential() != null) {
				credential = passwordDecoder.decode(user.getCredential());
			}
			map.put(user.getName(), credential);
		}
	}

	private UserStoreDataConfig readConfig() throws AuthException {
		try {
			YamlConfiguratorFactory factory = new YamlConfiguratorFactory(getConfigDir());
			return factory.getConfigurator(getConfigName(), UserStoreDataConfig.class).getConfig();
		} catch (ConfigException ex) {
			throw new AuthException(IMessageList.Messages.cannotReadConfig(configFile), ex);
		}
	}

	private Path getConfigDir() {
		// A configFile without a parent directory, such as "users.yaml", is rejected with
		// AuthException before any reading is attempted.
		Path configDir = (configFile.getParentFile() != null) ? configFile.getParentFile().toPath() : null;
		if (configDir == null) {
			throw new AuthException(IMessageList.Messages.parentDirNotFound(configFile));
		}
		return configDir;
	}

	private String getConfigName() {
		String name = configFile.getName();
		// The configurator is addressed by the base name, so "users.yaml" becomes "users", and
		// "a.b.yaml" becomes "a.b".
		int i = name.lastIndexOf('.');
		if (i == -1) {
			return name;
		} else {
			return name.substring(0, i);
		}
	}

}
