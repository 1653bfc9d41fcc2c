/*
 * Stand-in for the vendor's com.pelmerio.commons.util.UrlUtil (not in this repository): URL helpers.
 */
package com.pelmerio.commons.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class UrlUtil {

	/** Joins two URL parts with one slash between them. */
	public static String concat(String url1, String url2) {
		return PathUtil.concat(url1, url2, '/');
	}

	/** The value encoded for a URL query, in UTF-8 (a space gives %20). */
	public static String encodeUtf8(String value) {
		try {
			return URLEncoder.encode(StringUtil.nonNull(value), "UTF-8").replace("+", "%20"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		} catch(UnsupportedEncodingException ex) {
			throw new IllegalStateException(ex);
		}
	}
}
