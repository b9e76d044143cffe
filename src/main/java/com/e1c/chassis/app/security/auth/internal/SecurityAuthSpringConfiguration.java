/*
 * Spring configuration for the authentication module: it scans the internal package for components
 * and publishes, under the bean name chassis.AuthConfigurator, the configurator for the
 * configuration named "authentication", wrapped so that a missing configuration yields a default
 * bean.
 */
package com.e1c.chassis.app.security.auth.internal;

import com.e1c.chassis.app.autoconfigure.ChassisSpringConfiguration;
import com.e1c.chassis.app.security.auth.config.AuthConfig;
import com.e1c.chassis.config.IConfigurator;
import com.e1c.chassis.config.IConfiguratorFactory;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;

@ChassisSpringConfiguration("chassis.app.security.auth.Configuration")
@ComponentScan("com.e1c.chassis.app.security.auth.internal")
class SecurityAuthSpringConfiguration {

	@Bean("chassis.AuthConfigurator")
	IConfigurator<AuthConfig> securityProviderConfigurator(IConfiguratorFactory configuratorFactory) {
		return new AutoDefaultAuthConfigurator(configuratorFactory.getConfigurator(ConfigNames.DEFAULT, AuthConfig.class));
	}
}
