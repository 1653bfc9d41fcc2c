/*
 * Stand-in for the vendor's com.pelmerio.commons.util.StringUtil (not in this repository): string
 * helpers, with the members the parts call. format() fills {0}, {1}... with String.valueOf of the
 * arguments; unlike java.text.MessageFormat it keeps quotes and never groups digits, as the callers'
 * messages ("'{0}'", "{2}ms") expect.
 */
package com.pelmerio.commons.util;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StringUtil {

	public static final Charset UTF_8 = StandardCharsets.UTF_8;

	public static boolean isEmpty(String s) {
		return s==null || s.length()==0;
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

	/** Null-safe equality: two nulls are equal. */
	public static boolean equals(Object s1, Object s2) {
		return s1==null ? s2==null : s1.equals(s2);
	}

	public static boolean equalsIgnoreCase(String s1, String s2) {
		return s1==null ? s2==null : s1.equalsIgnoreCase(s2);
	}

	public static boolean startsWithIgnoreCase(String s, String prefix) {
		return s!=null && prefix!=null && s.regionMatches(true, 0, prefix, 0, prefix.length());
	}

	/** Null-safe, null sorts first. */
	public static int compareToIgnoreCase(String s1, String s2) {
		if(s1==null || s2==null) {
			return s1==s2 ? 0 : (s1==null ? -1 : 1);
		}
		return s1.compareToIgnoreCase(s2);
	}

	/** The text of a value: "" for null, the items joined by ", " for an array. */
	public static String toString(Object o) {
		if(o==null) {
			return "";
		}
		if(o instanceof Object[]) {
			return join(Arrays.asList((Object[])o), ", ");
		}
		return o.toString();
	}

	public static String nonNull(String s) {
		return s==null ? "" : s;
	}

	public static String trim(String s) {
		return s==null ? "" : s.trim();
	}

	public static String join(Iterable<?> values, String sep) {
		StringBuilder b = new StringBuilder();
		if(values!=null) {
			for(Object v : values) {
				if(b.length()>0) {
					b.append(sep);
				}
				b.append(v);
			}
		}
		return b.toString();
	}

	public static String join(Object[] values, String sep) {
		return values==null ? "" : join(Arrays.asList(values), sep);
	}

	/** The MD5 digest of the UTF-8 text, as 32 lower-case hex digits. */
	public static String md5Hex(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)); //$NON-NLS-1$
			return String.format("%032x", new BigInteger(1, digest)); //$NON-NLS-1$
		} catch(NoSuchAlgorithmException ex) {
			throw new IllegalStateException(ex);
		}
	}

	/** Splits a list separated by commas or semicolons; items are trimmed and empty ones dropped. */
	public static String[] splitList(String s) {
		List<String> result = new ArrayList<String>();
		if(s!=null) {
			for(String item : s.split("[,;]")) {
				if(!item.trim().isEmpty()) {
					result.add(item.trim());
				}
			}
		}
		return result.toArray(new String[result.size()]);
	}

	/** The charset of that name, UTF-8 when none is given. */
	public static Charset getCharset(String encoding) {
		return isEmpty(encoding) ? StandardCharsets.UTF_8 : Charset.forName(encoding);
	}

	/** Replaces each {n} with the text of params[n]; a {n} without a parameter stays as written. */
	public static String format(String fmt, Object... params) {
		if(fmt==null || params==null || params.length==0 || fmt.indexOf('{')<0) {
			return fmt;
		}
		StringBuilder b = new StringBuilder(fmt.length()+16*params.length);
		int i = 0;
		while(i<fmt.length()) {
			char c = fmt.charAt(i);
			int close = c=='{' ? fmt.indexOf('}', i) : -1;
			if(close>i+1 && isDigits(fmt, i+1, close)) {
				int n = Integer.parseInt(fmt.substring(i+1, close));
				if(n<params.length) {
					b.append(params[n]);
					i = close+1;
					continue;
				}
			}
			b.append(c);
			i++;
		}
		return b.toString();
	}

	private static boolean isDigits(String s, int start, int end) {
		for(int i=start; i<end; i++) {
			if(!Character.isDigit(s.charAt(i))) {
				return false;
			}
		}
		return end-start<=3;
	}
}
