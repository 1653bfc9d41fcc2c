/*
 * Stand-in for the vendor's com.pelmerio.commons.util.datetime.TimeOnly (not in this repository): a
 * time of day without date or zone; its text is "HH:mm:ss", with ".SSS" when there are
 * milliseconds (parse also takes "HH:mm").
 */
package com.pelmerio.commons.util.datetime;

import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TimeOnly {

	static final Pattern PATTERN = Pattern.compile("(\\d{2}):(\\d{2})(?::(\\d{2})(?:\\.(\\d{1,3}))?)?"); //$NON-NLS-1$

	private final int hour;
	private final int minute;
	private final int second;
	private final int millis;

	public TimeOnly(int hour, int minute, int second, int millis) {
		this.hour = hour;
		this.minute = minute;
		this.second = second;
		this.millis = millis;
	}

	public int getHour() {
		return hour;
	}

	public int getMinute() {
		return minute;
	}

	public int getSecond() {
		return second;
	}

	public int getMillis() {
		return millis;
	}

	public static boolean maybeTime(String s) {
		return PATTERN.matcher(s.trim()).matches();
	}

	public static TimeOnly parse(String s) throws ParseException {
		Matcher m = PATTERN.matcher(s.trim());
		if(!m.matches()) {
			throw new ParseException("Not a time: "+s, 0); //$NON-NLS-1$
		}
		int hour = Integer.parseInt(m.group(1));
		int minute = Integer.parseInt(m.group(2));
		int second = m.group(3)!=null ? Integer.parseInt(m.group(3)) : 0;
		int millis = m.group(4)!=null ? Integer.parseInt((m.group(4)+"00").substring(0, 3)) : 0; //$NON-NLS-1$
		if(hour>23 || minute>59 || second>59) {
			throw new ParseException("Not a time: "+s, 0); //$NON-NLS-1$
		}
		return new TimeOnly(hour, minute, second, millis);
	}

	@Override
	public String toString() {
		String s = String.format("%02d:%02d:%02d", hour, minute, second); //$NON-NLS-1$
		return millis!=0 ? s+String.format(".%03d", millis) : s; //$NON-NLS-1$
	}
}
