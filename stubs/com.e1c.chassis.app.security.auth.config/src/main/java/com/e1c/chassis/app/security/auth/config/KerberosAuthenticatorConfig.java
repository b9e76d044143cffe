// Stand-in for the authentication configuration's Kerberos authenticator config.
package com.e1c.chassis.app.security.auth.config;

/**
 * Accepts Kerberos or SPNEGO tokens with a service key tab.
 */
public class KerberosAuthenticatorConfig extends AuthenticatorConfig {

	private GroupStoreConfig groupStoreConfig;
	/** Key tab path; may hold placeholders. */
	private String keyTabFile;
	/** Service principal name. */
	private String principal;
	private Mechanism mechanism;

	public GroupStoreConfig getGroupStoreConfig() {
		return groupStoreConfig;
	}

	public void setGroupStoreConfig(GroupStoreConfig groupStoreConfig) {
		this.groupStoreConfig = groupStoreConfig;
	}

	public String getKeyTabFile() {
		return keyTabFile;
	}

	public void setKeyTabFile(String keyTabFile) {
		this.keyTabFile = keyTabFile;
	}

	public String getPrincipal() {
		return principal;
	}

	public void setPrincipal(String principal) {
		this.principal = principal;
	}

	public Mechanism getMechanism() {
		return mechanism;
	}

	public void setMechanism(Mechanism mechanism) {
		this.mechanism = mechanism;
	}

	/** GSS mechanism of the tokens. */
	public enum Mechanism {
		KERBEROS, SPNEGO
	}

}
