/*
 * Stand-in for the vendor's com.pelmerio.commons.util.datetime.DateOnlyRange (not in this
 * repository): a range of two dates; its text is "yyyy-MM-dd/yyyy-MM-dd".
 */
package com.pelmerio.commons.util.datetime;

import java.text.ParseException;

public class DateOnlyRange {

	private final DateOnly start;
	private final DateOnly end;

	public DateOnlyRange(DateOnly start, DateOnly end) {
		this.start = start;
		this.end = end;
	}

	public DateOnly getStart() {
		return start;
	}

	public DateOnly getEnd() {
		return end;
	}

	public static boolean maybeDateRange(String s) {
		String[] parts = s.trim().split("/"); //$NON-NLS-1$
		return parts.length==2 && DateOnly.maybeDate(parts[0]) && DateOnly.maybeDate(parts[1]);
	}

	public static DateOnlyRange parse(String s) throws ParseException {
		String[] parts = s.trim().split("/"); //$NON-NLS-1$
		if(parts.length!=2) {
			throw new ParseException("Not a date range: "+s, 0); //$NON-NLS-1$
		}
		return new DateOnlyRange(DateOnly.parse(parts[0]), DateOnly.parse(parts[1]));
	}

	@Override
	public String toString() {
		return start+"/"+end; //$NON-NLS-1$
	}
}
