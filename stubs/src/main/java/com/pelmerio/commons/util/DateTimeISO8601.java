/*
 * Stand-in for the vendor's com.pelmerio.commons.util.DateTimeISO8601 (not in this repository): ISO
 * 8601 date-time text, in GMT with milliseconds, e.g. "2024-05-01T10:20:30.123Z".
 */
package com.pelmerio.commons.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateTimeISO8601 {

	public static final TimeZone TIMEZONE_GMT = TimeZone.getTimeZone("GMT"); //$NON-NLS-1$

	public static String formatISO8601(long time) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"); //$NON-NLS-1$
		f.setTimeZone(TIMEZONE_GMT);
		return f.format(new Date(time));
	}
}
