/*
 * Returns the authenticator configs of one authentication domain, optionally narrowed to given
 * config types. It fetches the current AuthConfig once, takes the names of the domain's
 * authenticators in their listed order, and re-resolves each name through that AuthConfig before
 * the type filter picks which ones to return.
 */
package com.e1c.chassis.app.security.auth.internal.authenticator;

import com.e1c.chassis.app.security.auth.api.authenticator.IAuthenticatorsReader;
import com.e1c.chassis.app.security.auth.config.AuthConfig;
import com.e1c.chassis.app.security.auth.config.AuthDomainConfig;
import com.e1c.chassis.app.security.auth.config.AuthenticatorConfig;
import com.e1c.chassis.config.IConfigurator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Authenticators configurations reader.
 */
@Component("chassis.AuthenticatorsReader")
public class AuthenticatorsReader implements IAuthenticatorsReader {

	/**
	 * Available authentication config holder.
	 */
	@Autowired
	private IConfigurator<AuthConfig> authConfigurator;

	/** {@inheritDoc} */
	@SafeVarargs
	@Override
	public final List<AuthenticatorConfig> readAuthenticatorConfigsForDomain(String domain,
			Class<? extends AuthenticatorConfig>... authenticatorTypes) {
		if (domain == null) {
			throw new IllegalArgumentException("domain can not be null.");
		}
		// A null or empty array means no type filter.
		if (authenticatorTypes != null && Arrays.stream(authenticatorTypes).anyMatch(Objects::isNull)) {
			throw new IllegalArgumentException("classes can not contain nulls.");
		}

		// The domain and every name lookup below use this one config object, so all lookups see
		// the same configuration.
		AuthConfig authConfig = authConfigurator.getConfig();

		AuthDomainConfig authenticationDomainConfig = authConfig.getAuthenticationDomainConfig(domain);
		if (authenticationDomainConfig == null) {
			throw new AuthDomainConfigNotFoundException(IMessagesList.Messages.noConfigurationForAuthenticationDomain(
					domain));
		}

		// Only the names are kept, so the domain's entries just select and order the result.
		List<String> authenticatorNames = authenticationDomainConfig.getAuthenticatorConfigs().stream()
				.map(AuthenticatorConfig::getName)
				.collect(Collectors.toList());

		List<AuthenticatorConfig> result = new ArrayList<>();

		for (String name : authenticatorNames) {
			AuthenticatorConfig config = authConfig.getAuthenticatorConfig(name);

			// The match uses isAssignableFrom, so supertypes also select subtypes: passing
			// LdapAuthenticatorConfig.class keeps a SearchFirstLdapAuthenticatorConfig.
			if (authenticatorTypes == null || authenticatorTypes.length == 0
					|| Arrays.stream(authenticatorTypes)
							.anyMatch(type -> type.isAssignableFrom(config.getClass()))) {
				result.add(config);
			}
		}
		return result;
	}

	/**
	 * Unchecked and private, so callers can only catch it as a RuntimeException when a domain has
	 * no configuration.
	 */
	private static final class AuthDomainConfigNotFoundException extends RuntimeException {

		/**
		 * Initializes auth domain not found exception.
		 * @param message exception message.
		 */
		AuthDomainConfigNotFoundException(String message) {
			super(message);
		}
	}

}
