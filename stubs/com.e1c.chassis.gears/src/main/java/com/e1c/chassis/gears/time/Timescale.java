// Stand-in for the host framework's amount-of-time value.
package com.e1c.chassis.gears.time;

import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * An immutable amount of time: a value in a time unit.
 */
public final class Timescale {

	private final long value;

	private final TimeUnit unit;

	public Timescale(long value, TimeUnit unit) {
		this.value = value;
		this.unit = Objects.requireNonNull(unit, "unit");
	}

	/**
	 * Parses an ISO-8601 duration such as {@code PT0.5S} into milliseconds.
	 *
	 * @throws java.time.format.DateTimeParseException if the text is not such a duration.
	 */
	public Timescale(String text) {
		this(Duration.parse(text.trim()).toMillis(), TimeUnit.MILLISECONDS);
	}

	/**
	 * @return the same amount of time in milliseconds.
	 */
	public Timescale toMillis() {
		return unit == TimeUnit.MILLISECONDS ? this : new Timescale(unit.toMillis(value), TimeUnit.MILLISECONDS);
	}

	/**
	 * @return the amount in this timescale's unit.
	 */
	public long getValue() {
		return value;
	}

	/**
	 * @return the amount as an ISO-8601 duration, which {@link #Timescale(String)} parses back.
	 */
	@Override
	public String toString() {
		return Duration.ofMillis(toMillis().value).toString();
	}
}
