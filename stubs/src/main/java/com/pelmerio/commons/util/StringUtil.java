/*
 * Stand-in for the vendor's com.pelmerio.commons.util.StringUtil (not in this repository): string
 * helpers, with the members the parts call.
 */
package com.pelmerio.commons.util;

public class StringUtil {
}
