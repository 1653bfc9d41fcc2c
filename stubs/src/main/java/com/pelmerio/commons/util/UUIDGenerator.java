/*
 * Stand-in for the vendor's com.pelmerio.commons.util.UUIDGenerator (not in this repository): new
 * unique ids, as 32 upper-case hex digits (the form of a document UNID).
 */
package com.pelmerio.commons.util;

import java.util.Locale;
import java.util.UUID;

public class UUIDGenerator {

	public static String uuid() {
		return UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ROOT); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
