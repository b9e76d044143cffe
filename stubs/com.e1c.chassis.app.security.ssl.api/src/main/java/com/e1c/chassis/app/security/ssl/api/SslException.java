// Stand-in for the host framework's SSL context error.
package com.e1c.chassis.app.security.ssl.api;

/**
 * An SSL context could not be had.
 */
public class SslException extends Exception {

	private static final long serialVersionUID = 1L;

	public SslException(String message) {
		super(message);
	}

	public SslException(String message, Throwable cause) {
		super(message, cause);
	}
}
