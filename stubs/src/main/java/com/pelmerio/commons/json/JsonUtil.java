/* Stand-in for the vendor's com.pelmerio.commons.json.JsonUtil (not in this repository): JSON value helpers.
 * Dates are ISO 8601 strings ("2020-03-01T10:15:30.000Z", or with the calendar's offset). */
package com.pelmerio.commons.json;

import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

public class JsonUtil {
	private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
	private static final Pattern MAYBE_DATE = Pattern.compile("\\d{4}-\\d{2}-\\d{2}([T ]\\d{2}:\\d{2}(:\\d{2}(\\.\\d+)?)?)?(Z|[+-]\\d{2}:?\\d{2})?");

	/** A JSON object from alternating keys and values. */
	public static Map<String, Object> toJson(Object... keyValues) {
		return JsonObject.of(keyValues);
	}

	public static String dateToString(Date date) {
		return dateToString(date, TimeZone.getTimeZone("UTC"));
	}

	public static String dateToString(Date date, TimeZone tz) {
		return date == null ? null : ISO.format(date.toInstant().atZone(tz.toZoneId()));
	}

	public static String dateToString(Calendar cal) {
		return cal == null ? null : dateToString(cal.getTime(), cal.getTimeZone());
	}

	/** True if the string looks like an ISO 8601 date or date-time. */
	public static boolean maybeDate(String s) {
		return s != null && MAYBE_DATE.matcher(s.trim()).matches();
	}

	/** A date, calendar, epoch millis or ISO 8601 string as a calendar; null if it is none of these. */
	public static Calendar asCalendar(Object v) {
		Calendar c = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		if(v instanceof Calendar) {
			return (Calendar)v;
		} else if(v instanceof Date) {
			c.setTime((Date)v);
		} else if(v instanceof Number) {
			c.setTimeInMillis(((Number)v).longValue());
		} else if(v instanceof CharSequence && maybeDate(v.toString())) {
			ZonedDateTime z = parseDate(v.toString().trim());
			if(z == null) {
				return null;
			}
			c = GregorianCalendar.from(z);
		} else {
			return null;
		}
		return c;
	}

	private static ZonedDateTime parseDate(String s) {
		try {
			if(s.length() == 10) {
				return LocalDate.parse(s).atStartOfDay(ZoneOffset.UTC);
			}
			s = s.replace(' ', 'T');
			if(s.endsWith("Z") || s.matches(".*[+-]\\d{2}:?\\d{2}")) {
				return OffsetDateTime.parse(s.replaceAll("([+-]\\d{2})(\\d{2})$", "$1:$2")).toZonedDateTime();
			}
			return Instant.parse(s + (s.length() == 16 ? ":00Z" : "Z")).atZone(ZoneOffset.UTC);
		} catch(DateTimeParseException e) {
			return null;
		}
	}

	public static boolean isValidDouble(double d) {
		return !Double.isNaN(d) && !Double.isInfinite(d);
	}

	public static boolean isValidNumber(Number n) {
		return n != null && isValidDouble(n.doubleValue());
	}

	static int asInt(Object v) {
		if(v instanceof Number) {
			return ((Number)v).intValue();
		}
		if(v instanceof String) {
			try {
				return (int)Double.parseDouble((String)v);
			} catch(NumberFormatException e) {
				return 0;
			}
		}
		if(v instanceof Boolean) {
			return (Boolean)v ? 1 : 0;
		}
		return 0;
	}
}
