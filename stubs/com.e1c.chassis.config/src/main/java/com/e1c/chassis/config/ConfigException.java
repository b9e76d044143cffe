// Stand-in for the host framework's configuration error.
package com.e1c.chassis.config;

/**
 * A configuration could not be read, written or used.
 */
public class ConfigException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ConfigException(String message) {
		super(message);
	}

	public ConfigException(String message, Throwable cause) {
		super(message, cause);
	}
}
