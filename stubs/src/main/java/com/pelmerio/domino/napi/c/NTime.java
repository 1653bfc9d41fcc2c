/* Stand-in for the Domino C API's TIMEDATE values (not in this repository): a time of the in-memory
 * NSF model, either a full date-time, a date only (any time) or a time of day only (any date). */
package com.pelmerio.domino.napi.c;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.Calendar;

public final class NTime implements Comparable<NTime> {
	/** Date-only values sit at local midnight, time-only values on 1970-01-01 local time. */
	public final long millis;
	public final boolean anyDate;
	public final boolean anyTime;

	/**
	 * Keeps full milliseconds and no time zone or daylight-saving flag. A Domino TIMEDATE, unlike
	 * this, counts hundredths of a second and stores the zone and DST flag.
	 */
	public NTime(long millis, boolean anyDate, boolean anyTime) {
		this.millis = millis;
		this.anyDate = anyDate;
		this.anyTime = anyTime;
	}

	public NTime(long millis) {
		this(millis, false, false);
	}

	/** A pair of times, for Domino's date ranges. */
	public static final class Range {
		public final NTime lower;
		public final NTime upper;

		public Range(NTime lower, NTime upper) {
			this.lower = lower;
			this.upper = upper;
		}

		@Override
		public String toString() {
			return lower + "/" + upper;
		}
	}

	public Calendar toCalendar() {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(millis);
		return c;
	}

	public NTime dateOnly() {
		LocalDate d = Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalDate();
		return new NTime(d.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli(), false, true);
	}

	public NTime timeOnly() {
		LocalTime t = Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalTime();
		return new NTime(t.atDate(LocalDate.of(1970, 1, 1)).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(), true, false);
	}

	/** Reads "2024-01-31T12:00:00Z" (or with an offset, or local), "2024-01-31" or "12:00[:00[.000]]". */
	public static NTime parse(String s) {
		s = s.trim();
		ZoneId zone = ZoneId.systemDefault();
		if(s.indexOf('T')>0) {
			if(s.endsWith("Z")) {
				return new NTime(Instant.parse(s).toEpochMilli());
			}
			if(s.matches(".*[+-]\\d\\d:?\\d\\d$")) {
				return new NTime(OffsetDateTime.parse(s).toInstant().toEpochMilli());
			}
			return new NTime(LocalDateTime.parse(s).atZone(zone).toInstant().toEpochMilli());
		}
		if(s.indexOf(':')>0) {
			return new NTime(LocalTime.parse(s).atDate(LocalDate.of(1970, 1, 1)).atZone(zone).toInstant().toEpochMilli(), true, false);
		}
		return new NTime(LocalDate.parse(s).atStartOfDay(zone).toInstant().toEpochMilli(), false, true);
	}

	/** Parses a time or a "lower/upper" range. */
	public static Object parseValue(String s) {
		int slash = s.indexOf('/');
		return slash<0 ? parse(s) : new Range(parse(s.substring(0, slash)), parse(s.substring(slash+1)));
	}

	@Override
	public String toString() {
		if(anyTime) {
			return Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalDate().toString();
		}
		if(anyDate) {
			return Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalTime().toString();
		}
		return Instant.ofEpochMilli(millis).toString();
	}

	@Override
	public int compareTo(NTime o) {
		return Long.compare(millis, o.millis);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof NTime && ((NTime)o).millis==millis && ((NTime)o).anyDate==anyDate && ((NTime)o).anyTime==anyTime;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(millis);
	}
}
