// Stand-in for the authentication configuration's file user store config.
package com.e1c.chassis.app.security.auth.config;

/**
 * Users read from a YAML (.yml) or XML file.
 */
public class FileUserStoreConfig extends UserStoreConfig {

	/** File path; may hold placeholders. */
	private String file;
	/** How credentials are stored in the file; null means plain text. */
	private ICredentialConfig credentialConfig;

	public String getFile() {
		return file;
	}

	public void setFile(String file) {
		this.file = file;
	}

	public ICredentialConfig getCredentialConfig() {
		return credentialConfig;
	}

	public void setCredentialConfig(ICredentialConfig credentialConfig) {
		this.credentialConfig = credentialConfig;
	}

}
