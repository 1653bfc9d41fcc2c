/*
 * Stand-in for the vendor's com.pelmerio.commons.util.text.XmlTextUtil (not in this repository): text
 * escaped for XML and HTML.
 */
package com.pelmerio.commons.util.text;

public class XmlTextUtil {

	/** Escapes &, < and >, and also " and ' when escapeQuotes is set; null gives "". */
	public static String toXMLString(String text, boolean escapeQuotes) {
		if(text==null) {
			return ""; //$NON-NLS-1$
		}
		StringBuilder b = new StringBuilder(text.length()+16);
		for(int i=0; i<text.length(); i++) {
			char c = text.charAt(i);
			switch(c) {
			case '&': b.append("&amp;"); break; //$NON-NLS-1$
			case '<': b.append("&lt;"); break; //$NON-NLS-1$
			case '>': b.append("&gt;"); break; //$NON-NLS-1$
			case '"': b.append(escapeQuotes ? "&quot;" : "\""); break; //$NON-NLS-1$ //$NON-NLS-2$
			case '\'': b.append(escapeQuotes ? "&#39;" : "'"); break; //$NON-NLS-1$ //$NON-NLS-2$
			default: b.append(c);
			}
		}
		return b.toString();
	}
}
