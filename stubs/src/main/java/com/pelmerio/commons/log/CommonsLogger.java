/*
 * Stand-in for the vendor's com.pelmerio.commons.log.CommonsLogger (not in this repository): the
 * commons library's own logger ("Commons"), with a static info-level shortcut.
 */
package com.pelmerio.commons.log;

import com.pelmerio.commons.Platform;

public class CommonsLogger {

	/** Logs an informational message of the commons library. */
	public static void log(String msg, Object... params) {
		Platform.logManager("Commons").info(msg, params);
	}
}
