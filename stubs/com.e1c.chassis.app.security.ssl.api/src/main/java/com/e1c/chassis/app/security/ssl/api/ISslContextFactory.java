// Stand-in for the host framework's named SSL context factory.
package com.e1c.chassis.app.security.ssl.api;

import javax.net.ssl.SSLContext;

/**
 * Gives SSL contexts by name.
 */
public interface ISslContextFactory {

	/**
	 * @return the SSL context with that name.
	 * @throws SslException if there is no such context or it cannot be built.
	 */
	SSLContext getSslContext(String name) throws SslException;
}
