/*
 * Stand-in for the vendor's com.pelmerio.commons.log.LogService (not in this repository): the
 * platform service that hands out named loggers.
 */
package com.pelmerio.commons.log;

public interface LogService {

	/** Returns the logger of that name, the same instance on every call. */
	Logger getLogMgr(String name);
}
