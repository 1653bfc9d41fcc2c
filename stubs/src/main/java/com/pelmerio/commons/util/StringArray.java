/*
 * Stand-in for the vendor's com.pelmerio.commons.util.StringArray (not in this repository): helpers
 * on strings and string arrays.
 */
package com.pelmerio.commons.util;

public class StringArray {

	/** The strings one after the other; null adds nothing. */
	public static String concat(String... strings) {
		StringBuilder b = new StringBuilder();
		for(String s : strings) {
			if(s!=null) {
				b.append(s);
			}
		}
		return b.toString();
	}

	public static String join(String[] strings, char sep) {
		return StringUtil.join(strings, String.valueOf(sep));
	}

	public static boolean containsIgnoreCase(String[] strings, String s) {
		if(strings!=null) {
			for(String item : strings) {
				if(StringUtil.equalsIgnoreCase(item, s)) {
					return true;
				}
			}
		}
		return false;
	}
}
