// Stand-in for the authentication configuration's file group store config.
package com.e1c.chassis.app.security.auth.config;

/**
 * Groups read from a YAML (.yml) or XML file.
 */
public class FileGroupStoreConfig extends GroupStoreConfig {

	/** File path; may hold placeholders. */
	private String file;

	public String getFile() {
		return file;
	}

	public void setFile(String file) {
		this.file = file;
	}

}
