// Stand-in for the host framework's operating system type.
package com.e1c.chassis.gears.env;

/**
 * Operating system types.
 */
public enum OsType {
	WINDOWS,
	LINUX
}
