/*
 * Stand-in for the vendor's com.pelmerio.commons.util.ParameterProcessor (not in this repository):
 * resolves ${name} references in a parameter value with Platform.getProperty (pelmerio.properties,
 * then system properties); an unknown name is left as written.
 */
package com.pelmerio.commons.util;

import com.pelmerio.commons.Platform;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ParameterProcessor {

	private static final Pattern REFERENCE = Pattern.compile("\\$\\{([^}]+)\\}"); //$NON-NLS-1$

	public static String processProperties(String value) {
		if(value==null || value.indexOf("${")<0) { //$NON-NLS-1$
			return value;
		}
		Matcher m = REFERENCE.matcher(value);
		StringBuffer b = new StringBuffer();
		while(m.find()) {
			String v = Platform.getProperty(m.group(1).trim());
			m.appendReplacement(b, Matcher.quoteReplacement(v!=null ? v : m.group()));
		}
		m.appendTail(b);
		return b.toString();
	}
}
