/*
 * Stand-in for the vendor's com.pelmerio.commons.util.datetime.TimeOnlyRange (not in this
 * repository): a range of two times of day; its text is "HH:mm:ss/HH:mm:ss".
 */
package com.pelmerio.commons.util.datetime;

import java.text.ParseException;

public class TimeOnlyRange {

	private final TimeOnly start;
	private final TimeOnly end;

	public TimeOnlyRange(TimeOnly start, TimeOnly end) {
		this.start = start;
		this.end = end;
	}

	public TimeOnly getStart() {
		return start;
	}

	public TimeOnly getEnd() {
		return end;
	}

	public static boolean maybeTimeRange(String s) {
		String[] parts = s.trim().split("/"); //$NON-NLS-1$
		return parts.length==2 && TimeOnly.maybeTime(parts[0]) && TimeOnly.maybeTime(parts[1]);
	}

	public static TimeOnlyRange parse(String s) throws ParseException {
		String[] parts = s.trim().split("/"); //$NON-NLS-1$
		if(parts.length!=2) {
			throw new ParseException("Not a time range: "+s, 0); //$NON-NLS-1$
		}
		return new TimeOnlyRange(TimeOnly.parse(parts[0]), TimeOnly.parse(parts[1]));
	}

	@Override
	public String toString() {
		return start+"/"+end; //$NON-NLS-1$
	}
}
