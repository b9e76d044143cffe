/*
 * A JAAS login module that authenticates through a security domain facade. initialize takes the
 * facade and domain name from the options, and login collects the principals the facade returns
 * into a pending list. commit copies that list into the Subject and records which principals it
 * actually added, so that logout and abort remove only those. The expected order is initialize,
 * then login, then commit or abort, with logout afterwards.
 */
package com.e1c.chassis.app.security.auth.spi;

import com.e1c.chassis.app.security.auth.internal.securitydomain.ISecurityDomainFacade;

import java.security.Principal;
import java.util.Collection;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

/**
 * Implementation of {@link LoginModule} that delegates authentication to
 * {@link ISecurityDomainFacade}.
 */
public final class LoginModuleImpl implements LoginModule {

	public static final String SECURITY_DOMAIN_FACADE_OPTION = "securityDomainFacade";
	public static final String SECURITY_DOMAIN_NAME_OPTION = "securityDomainName";

	private final Collection<Principal> principals = new LinkedList<Principal>();
	/**
	 * Only principals that commit newly added are kept here. Principals the Subject already held,
	 * from other modules or earlier logins, are therefore never removed by logout.
	 */
	private final Collection<Principal> committedPrincipals = new LinkedList<Principal>();
	private Subject subject;
	private CallbackHandler handler;
	private ISecurityDomainFacade facade;
	private String securityDomainName;

	@Override
	public boolean abort() throws LoginException {
		// The aborted attempt's principals are dropped like a logout, so a later login starts clean.
		return logout();
	}

	@Override
	public boolean commit() {
		Set<Principal> set = subject.getPrincipals();
		for (Principal principal : principals) {
			// Set.add returns false for a principal already present, which keeps such a principal
			// out of committedPrincipals.
			if (set.add(principal)) {
				committedPrincipals.add(principal);
			}
		}
		return true;
	}

	@Override
	public void initialize(Subject subject, CallbackHandler callbackHandler, Map<String, ?> sharedState,
			Map<String, ?> options) {
		this.subject = subject;
		this.handler = callbackHandler;
		{
			// A missing option fails in initialize with IllegalStateException, so a
			// misconfiguration shows before any login attempt. A value of the wrong type fails
			// with ClassCastException instead.
			facade = (ISecurityDomainFacade) options.get(SECURITY_DOMAIN_FACADE_OPTION);
			if (facade == null) {
				throw new IllegalStateException("Security domain facede must be set");
			}
		}
		{
			securityDomainName = (String) options.get(SECURITY_DOMAIN_NAME_OPTION);
			if (securityDomainName == null) {
				throw new IllegalStateException("Security domain must be set");
			}
		}
	}

	@Override
	public boolean login() throws LoginException {
		// This method never returns false, so failure can only arrive as an exception from the
		// facade. Repeated logins append to the pending list until logout clears it.
		principals.addAll(facade.authenticate(securityDomainName, handler));
		return true;
	}

	@Override
	public boolean logout() throws LoginException {
		// A read-only Subject's principals cannot be removed, but the module's own lists are still
		// cleared, so the module is ready for a new login.
		if (!subject.isReadOnly())
			subject.getPrincipals().removeAll(committedPrincipals); // removes from current Subject
		committedPrincipals.clear(); // clears this session
		principals.clear(); // clears login state
		return true;
	}

}
