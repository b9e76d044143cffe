// Stand-in for the host framework's lifecycle logger holder.
package com.e1c.chassis.app.lifecycle.api;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The logger for lifecycle events.
 */
public final class LifecycleLog {

	/**
	 * Logger for component lifecycle events.
	 */
	public static final Logger LC_LOG = LoggerFactory.getLogger("com.e1c.chassis.app.lifecycle");

	private LifecycleLog() {
	}
}
