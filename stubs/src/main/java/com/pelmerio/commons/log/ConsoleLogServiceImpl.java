/*
 * Stand-in for the vendor's com.pelmerio.commons.log.ConsoleLogServiceImpl (not in this repository):
 * a LogService whose loggers write to the platform console stream. Loggers are shared by name across
 * instances. Their first level comes from the system property "pelmerio.log.level" (trace, debug,
 * info, warn or error; default info).
 */
package com.pelmerio.commons.log;

import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

public class ConsoleLogServiceImpl implements LogService {

	private static final ConcurrentHashMap<String,Logger> loggers = new ConcurrentHashMap<String,Logger>();

	@Override
	public Logger getLogMgr(String name) {
		Logger logger = loggers.get(name);
		if(logger==null) {
			Logger created = new Logger(name, defaultLevel());
			logger = loggers.putIfAbsent(name, created);
			if(logger==null) {
				logger = created;
			}
		}
		return logger;
	}

	private static int defaultLevel() {
		String s = System.getProperty("pelmerio.log.level", "info").toLowerCase(Locale.ROOT);
		int i = Arrays.asList("trace", "debug", "info", "warn", "error").indexOf(s);
		return i>=0 ? i : Logger.LOG_INFO_LEVEL;
	}
}
