// Stand-in for the host framework's missing-configuration error.
package com.e1c.chassis.config;

/**
 * The requested configuration does not exist.
 */
public class ConfigNotFoundException extends ConfigException {

	private static final long serialVersionUID = 1L;

	public ConfigNotFoundException(String message) {
		super(message);
	}

	public ConfigNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}
}
