// Stand-in for the host framework's base placeholder resolver.
package com.e1c.chassis.gears.string;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base resolver that substitutes {@code ${name}} placeholders from a map.
 */
public abstract class Resolver implements IResolver {

	private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}]*)\\}");

	/**
	 * Replaces each {@code ${name}} whose name is a key of the map by its value; other
	 * placeholders are left as they are.
	 *
	 * @return the resolved string, or {@code null} if the source is {@code null}.
	 */
	public String resolve(String source, Map<String, String> properties) {
		if (source == null) {
			return null;
		}
		Matcher matcher = PLACEHOLDER.matcher(source);
		StringBuilder result = new StringBuilder();
		while (matcher.find()) {
			String value = properties.get(matcher.group(1));
			matcher.appendReplacement(result, Matcher.quoteReplacement(value != null ? value : matcher.group()));
		}
		matcher.appendTail(result);
		return result.toString();
	}
}
