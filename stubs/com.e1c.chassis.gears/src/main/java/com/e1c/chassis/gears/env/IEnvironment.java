// Stand-in for the host framework's runtime environment service.
package com.e1c.chassis.gears.env;

/**
 * The environment the application runs in.
 */
public interface IEnvironment {

	/**
	 * @return the operating system type.
	 */
	OsType getOsType();
}
