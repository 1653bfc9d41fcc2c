/*
 * Stand-in for the vendor's com.pelmerio.commons.util.DateTimePeriod (not in this repository): time
 * periods as text, e.g. "5s", "30m", "2h30m", "1d", "250ms" (units d, h, m, s, ms; a number without
 * a unit is milliseconds).
 */
package com.pelmerio.commons.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DateTimePeriod {

	private static final Pattern PART = Pattern.compile("\\s*(\\d+)\\s*(ms|d|h|m|s)?", Pattern.CASE_INSENSITIVE); //$NON-NLS-1$
	private static final String[] UNITS = {"d", "h", "m", "s", "ms"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
	private static final long[] UNIT_MS = {86400000L, 3600000L, 60000L, 1000L, 1L};

	/** The period in milliseconds; IllegalArgumentException for text that is not a period. */
	public static long parsePeriod(String period) {
		String s = period.trim();
		Matcher m = PART.matcher(s);
		long ms = 0;
		int end = 0;
		while(end<s.length() && m.find(end) && m.start()==end) {
			String unit = m.group(2)==null ? "ms" : m.group(2).toLowerCase(); //$NON-NLS-1$
			for(int i=0; i<UNITS.length; i++) {
				if(UNITS[i].equals(unit)) {
					ms += Long.parseLong(m.group(1))*UNIT_MS[i];
				}
			}
			end = m.end();
		}
		if(end==0 || end<s.length()) {
			throw new IllegalArgumentException("Invalid time period: "+period); //$NON-NLS-1$
		}
		return ms;
	}

	/** The period as text in the same units, e.g. 9015000 gives "2h30m15s". */
	public static String formatPeriod(long ms) {
		StringBuilder b = new StringBuilder();
		for(int i=0; i<UNITS.length; i++) {
			long n = ms/UNIT_MS[i];
			if(n>0) {
				b.append(n).append(UNITS[i]);
				ms -= n*UNIT_MS[i];
			}
		}
		return b.length()>0 ? b.toString() : "0ms"; //$NON-NLS-1$
	}
}
