/*
 * Builds a map from user name to the set of group names from a YAML group store. readConfig loads
 * GroupStoreDataConfig through YamlConfiguratorFactory, using the file's parent directory and its
 * name without the extension. load then turns each group's member list around, so that users point
 * to groups. Configuration errors become AuthException.
 */
package com.e1c.chassis.app.security.auth.internal.store;

import com.e1c.chassis.app.security.auth.config.store.groups.GroupStoreDataConfig;
import com.e1c.chassis.app.security.auth.internal.AuthException;
import com.e1c.chassis.config.ConfigException;
import com.e1c.chassis.config.yaml.YamlConfiguratorFactory;

import java.io.File;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class YamlFileGroupLoader implements IFileGroupLoader {

	private final File configFile;

	YamlFileGroupLoader(File configFile) {
		this.configFile = configFile;
	}

	@Override
	public void load(Map<String, Set<String>> map) throws AuthException {
		GroupStoreDataConfig config = readConfig();

		config.getGroups().forEach(group -> group.getUsers().forEach(groupUser -> {
			// For example, groups admins[alice] and ops[alice, bob] give alice→{admins, ops} and
			// bob→{ops}. Sets hold a repeated membership once, and users already in the caller's
			// map have groups added to their existing set.
			map.computeIfAbsent(groupUser.getName(), userName -> new HashSet<>()).add(group.getName());
		}));
	}

	private GroupStoreDataConfig readConfig() throws AuthException {
		try {
			YamlConfiguratorFactory factory = new YamlConfiguratorFactory(getConfigDir());
			return factory.getConfigurator(getConfigName(), GroupStoreDataConfig.class).getConfig();
		} catch (ConfigException ex) {
			throw new AuthException(IMessageList.Messages.cannotReadConfig(configFile), ex);
		}
	}

	private Path getConfigDir() {
		// A bare name such as "groups.yaml" has no parent file, so it fails with AuthException
		// instead of resolving against the working directory.
		Path configDir = (configFile.getParentFile() != null) ? configFile.getParentFile().toPath() : null;
		if (configDir == null) {
			throw new AuthException(IMessageList.Messages.parentDirNotFound(configFile));
		}
		return configDir;
	}

	private String getConfigName() {
		String name = configFile.getName();
		// Only the last extension is removed: "groups.store.yaml" gives "groups.store", while
		// "groups" with no dot is used whole.
		int i = name.lastIndexOf('.');
		if (i == -1) {
			return name;
		} else {
			return name.substring(0, i);
		}
	}
}
