/*
 * Stand-in for the vendor's com.pelmerio.commons.util.datetime.DateRange (not in this repository): a
 * range of two date-times; its text is two ISO 8601 date-times with a zone, joined by "/", e.g.
 * "2024-05-01T08:00:00.000Z/2024-05-01T17:00:00.000Z" (written in GMT).
 */
package com.pelmerio.commons.util.datetime;

import com.pelmerio.commons.util.DateTimeISO8601;

import java.text.ParseException;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.Calendar;

public class DateRange {

	private final Calendar start;
	private final Calendar end;

	public DateRange(Calendar start, Calendar end) {
		this.start = start;
		this.end = end;
	}

	public Calendar getStartCalendar() {
		return start;
	}

	public Calendar getEndCalendar() {
		return end;
	}

	public static boolean maybeDateRange(String s) {
		String[] parts = s.trim().split("/"); //$NON-NLS-1$
		return parts.length==2 && parts[0].indexOf('T')>0 && parts[1].indexOf('T')>0;
	}

	public static DateRange parse(String s) throws ParseException {
		String[] parts = s.trim().split("/"); //$NON-NLS-1$
		if(parts.length!=2) {
			throw new ParseException("Not a date-time range: "+s, 0); //$NON-NLS-1$
		}
		return new DateRange(calendar(parts[0]), calendar(parts[1]));
	}

	private static Calendar calendar(String s) throws ParseException {
		try {
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(OffsetDateTime.parse(s.trim()).toInstant().toEpochMilli());
			return c;
		} catch(DateTimeParseException ex) {
			throw new ParseException("Not a date-time: "+s, ex.getErrorIndex()); //$NON-NLS-1$
		}
	}

	@Override
	public String toString() {
		return DateTimeISO8601.formatISO8601(start.getTimeInMillis())+"/"+DateTimeISO8601.formatISO8601(end.getTimeInMillis()); //$NON-NLS-1$
	}
}
