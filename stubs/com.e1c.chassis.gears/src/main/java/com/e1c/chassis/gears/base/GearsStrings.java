// Stand-in for the host framework's string helpers.
package com.e1c.chassis.gears.base;

/**
 * String helpers.
 */
public final class GearsStrings {

	private GearsStrings() {
	}

	/**
	 * @return {@code true} if the string is {@code null} or has no characters.
	 */
	public static boolean isNullOrEmpty(String string) {
		return string == null || string.isEmpty();
	}
}
