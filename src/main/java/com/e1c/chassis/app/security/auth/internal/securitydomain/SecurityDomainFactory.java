/*
 * Turns a domain configuration into a SecurityDomain by collecting the names of its authenticator
 * configurations in list order. One authenticator facade is shared by every domain it creates.
 */
package com.e1c.chassis.app.security.auth.internal.securitydomain;

import com.e1c.chassis.app.security.auth.config.AuthDomainConfig;
import com.e1c.chassis.app.security.auth.config.AuthenticatorConfig;
import com.e1c.chassis.app.security.auth.internal.authenticator.IAuthenticatorFacade;

import java.util.ArrayList;
import java.util.List;

class SecurityDomainFactory implements ISecurityDomainFactory {
    private final IAuthenticatorFacade facade;

    SecurityDomainFactory(IAuthenticatorFacade facade) {
        this.facade = facade;
    }

    @Override
    public ISecurityDomain newSecurityDomain(AuthDomainConfig authDomainConfig) {
        final List<AuthenticatorConfig> authenticatorConfigs = authDomainConfig.getAuthenticatorConfigs();
        final List<String> authenticatorNames = new ArrayList<>(authenticatorConfigs.size());

        // This name order becomes the order in which SecurityDomain tries authenticators; an empty
        // configuration list gives a domain where every login fails.
        for (final AuthenticatorConfig authenticatorConfig : authenticatorConfigs) {
            authenticatorNames.add(authenticatorConfig.getName());
        }

        return new SecurityDomain(facade, authenticatorNames);
    }
}
