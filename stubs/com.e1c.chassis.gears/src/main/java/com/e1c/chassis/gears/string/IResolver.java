// Stand-in for the host framework's placeholder resolver.
package com.e1c.chassis.gears.string;

/**
 * Resolves placeholders in a string.
 */
public interface IResolver {

	/**
	 * @return the source with its placeholders resolved.
	 */
	String resolve(String source);
}
