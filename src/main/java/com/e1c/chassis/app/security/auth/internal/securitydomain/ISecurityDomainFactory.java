/*
 * Builds a security domain from a domain configuration on each createOrUpdate.
 */
package com.e1c.chassis.app.security.auth.internal.securitydomain;

import com.e1c.chassis.app.security.auth.config.AuthDomainConfig;

interface ISecurityDomainFactory {
    ISecurityDomain newSecurityDomain(AuthDomainConfig config);
}
