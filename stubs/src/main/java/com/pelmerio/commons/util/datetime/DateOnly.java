/*
 * Stand-in for the vendor's com.pelmerio.commons.util.datetime.DateOnly (not in this repository): a
 * date without time or zone; its text is "yyyy-MM-dd" (month 1-12).
 */
package com.pelmerio.commons.util.datetime;

import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DateOnly {

	static final Pattern PATTERN = Pattern.compile("(\\d{4})-(\\d{2})-(\\d{2})"); //$NON-NLS-1$

	private final int year;
	private final int month;
	private final int day;

	public DateOnly(int year, int month, int day) {
		this.year = year;
		this.month = month;
		this.day = day;
	}

	public int getYear() {
		return year;
	}

	public int getMonth() {
		return month;
	}

	public int getDay() {
		return day;
	}

	public static boolean maybeDate(String s) {
		return PATTERN.matcher(s.trim()).matches();
	}

	public static DateOnly parse(String s) throws ParseException {
		Matcher m = PATTERN.matcher(s.trim());
		if(!m.matches()) {
			throw new ParseException("Not a date: "+s, 0); //$NON-NLS-1$
		}
		int month = Integer.parseInt(m.group(2));
		int day = Integer.parseInt(m.group(3));
		if(month<1 || month>12 || day<1 || day>31) {
			throw new ParseException("Not a date: "+s, 0); //$NON-NLS-1$
		}
		return new DateOnly(Integer.parseInt(m.group(1)), month, day);
	}

	@Override
	public String toString() {
		return String.format("%04d-%02d-%02d", year, month, day); //$NON-NLS-1$
	}
}
