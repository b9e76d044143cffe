// Stand-in for the authentication API's authenticator config reader.
package com.e1c.chassis.app.security.auth.api.authenticator;

import com.e1c.chassis.app.security.auth.config.AuthenticatorConfig;

import java.util.List;

/**
 * Reads the authenticator configs of a security domain.
 */
public interface IAuthenticatorsReader {

	/**
	 * @param domain security domain name, not null.
	 * @param authenticatorTypes config types to keep; null or none keeps all.
	 * @return the domain's authenticator configs of those types, in the domain's order.
	 */
	@SuppressWarnings("unchecked")
	List<AuthenticatorConfig> readAuthenticatorConfigsForDomain(String domain,
			Class<? extends AuthenticatorConfig>... authenticatorTypes);
}
