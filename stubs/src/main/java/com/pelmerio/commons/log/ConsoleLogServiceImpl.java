/*
 * Stand-in for the vendor's com.pelmerio.commons.log.ConsoleLogServiceImpl (not in this repository):
 * a LogService whose loggers write to the platform console stream. Loggers are shared by name across
 * instances and start at the info level.
 */
package com.pelmerio.commons.log;

import java.util.concurrent.ConcurrentHashMap;

public class ConsoleLogServiceImpl implements LogService {

	private static final ConcurrentHashMap<String,Logger> loggers = new ConcurrentHashMap<String,Logger>();

	@Override
	public Logger getLogMgr(String name) {
		return loggers.computeIfAbsent(name, n -> new Logger(n, Logger.LOG_INFO_LEVEL));
	}
}
