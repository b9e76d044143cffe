/*
 * Wraps another AuthConfig configurator so that a missing stored configuration reads as a freshly
 * created default bean instead of a ConfigNotFoundException. Only the three read methods catch
 * that exception; writes, validation, bean creation and copying pass straight through to the
 * wrapped configurator. The fallback bean is never stored, so each read made while the
 * configuration is absent builds a new instance.
 */
package com.e1c.chassis.app.security.auth.internal;

import com.e1c.annotations.Nonnull;
import com.e1c.chassis.app.security.auth.config.AuthConfig;
import com.e1c.chassis.config.ConfigNotFoundException;
import com.e1c.chassis.config.IConfigurator;
import com.e1c.chassis.config.VersionedConfig;

import java.util.Optional;

final class AutoDefaultAuthConfigurator implements IConfigurator<AuthConfig> {
	private final IConfigurator<AuthConfig> configurator;

	AutoDefaultAuthConfigurator(IConfigurator<AuthConfig> configurator) {
		this.configurator = configurator;
	}

	@Override
	public AuthConfig getConfig() {
		AuthConfig securityConfig;
		try {
			securityConfig = configurator.getConfig();
		} catch (ConfigNotFoundException e) {
			securityConfig = configurator.createJavaBean(AuthConfig.class);
		}
		return securityConfig;
	}

	@Override
	@Nonnull
	public VersionedConfig<AuthConfig> getVersionedConfig() {
		VersionedConfig<AuthConfig> securityConfig;
		try {
			securityConfig = configurator.getVersionedConfig();
		} catch (ConfigNotFoundException e) {
			// The fallback is paired with version -1 so callers still receive a non-null
			// VersionedConfig.
			securityConfig = VersionedConfig.of(configurator.createJavaBean(AuthConfig.class), -1L);
		}
		return securityConfig;
	}

	@Override
	@Nonnull
	public Optional<VersionedConfig<AuthConfig>> getConfigIfVersionChanged(long oldVersion) {
		Optional<VersionedConfig<AuthConfig>> securityConfig;
		try {
			securityConfig = configurator.getConfigIfVersionChanged(oldVersion);
		} catch (ConfigNotFoundException e) {
			// While nothing is stored this reports a change on every call, whatever oldVersion is;
			// e.g. an oldVersion of -1 still yields a present Optional holding a new default bean.
			securityConfig = Optional.of(VersionedConfig.of(configurator.createJavaBean(AuthConfig.class), -1L));
		}
		return securityConfig;
	}

	@Override
	public void setConfig(AuthConfig securityConfig) {
		configurator.setConfig(securityConfig);
	}

	@Override
	public <J> J createJavaBean(Class<J> aClass) {
		return configurator.createJavaBean(aClass);
	}

	@Override
	public void validateConfig(AuthConfig securityConfig) {
		configurator.validateConfig(securityConfig);
	}

	@Override
	public <K> K copyConfig(K k) {
		return configurator.copyConfig(k);
	}
}
