/*
 * Stand-in for the vendor's com.pelmerio.commons.util.PathUtil (not in this repository): path
 * helpers, with the members the parts call.
 */
package com.pelmerio.commons.util;

public class PathUtil {

	/** Joins two path parts with exactly one separator between them. */
	public static String concat(String path1, String path2, char sep) {
		if(path1==null || path1.isEmpty()) {
			return path2;
		}
		if(path2==null || path2.isEmpty()) {
			return path1;
		}
		boolean end = path1.charAt(path1.length()-1)==sep;
		boolean start = path2.charAt(0)==sep;
		if(end && start) {
			return path1+path2.substring(1);
		}
		return end || start ? path1+path2 : path1+sep+path2;
	}
}
