/*
 * Stand-in for the vendor's com.pelmerio.commons.log.Logger (not in this repository): a named logger
 * with a level; messages use {0}-style placeholders and go to the platform's console stream.
 */
package com.pelmerio.commons.log;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.util.StringUtil;

import java.io.PrintStream;

public class Logger {

	public static final int LOG_TRACE_LEVEL = 0;
	public static final int LOG_DEBUG_LEVEL = 1;
	public static final int LOG_INFO_LEVEL = 2;
	public static final int LOG_WARN_LEVEL = 3;
	public static final int LOG_ERROR_LEVEL = 4;

	private static final String[] LEVEL_NAMES = {"TRACE", "DEBUG", "INFO", "WARN", "ERROR"};

	private final String name;
	private volatile int level;

	public Logger(String name, int level) {
		this.name = name;
		this.level = level;
	}

	public int getLogLevel() {
		return level;
	}

	public void setLogLevel(int level) {
		this.level = level;
	}

	private boolean isEnabled(int level) {
		return level>=this.level;
	}
	public boolean isTraceEnabled() {
		return isEnabled(LOG_TRACE_LEVEL);
	}
	public boolean isDebugEnabled() {
		return isEnabled(LOG_DEBUG_LEVEL);
	}
	public boolean isInfoEnabled() {
		return isEnabled(LOG_INFO_LEVEL);
	}
	public boolean isWarnEnabled() {
		return isEnabled(LOG_WARN_LEVEL);
	}
	public boolean isErrorEnabled() {
		return isEnabled(LOG_ERROR_LEVEL);
	}

	public void trace(String msg, Object... params) {
		log(LOG_TRACE_LEVEL, null, msg, params);
	}
	public void debug(String msg, Object... params) {
		log(LOG_DEBUG_LEVEL, null, msg, params);
	}
	public void info(String msg, Object... params) {
		log(LOG_INFO_LEVEL, null, msg, params);
	}
	public void warn(String msg, Object... params) {
		log(LOG_WARN_LEVEL, null, msg, params);
	}
	public void error(String msg, Object... params) {
		log(LOG_ERROR_LEVEL, null, msg, params);
	}

	/** Short forms with an exception: debug, warn, error. */
	public void d(Throwable t, String msg, Object... params) {
		log(LOG_DEBUG_LEVEL, t, msg, params);
	}
	public void w(Throwable t, String msg, Object... params) {
		log(LOG_WARN_LEVEL, t, msg, params);
	}
	public void e(Throwable t, String msg, Object... params) {
		log(LOG_ERROR_LEVEL, t, msg, params);
	}

	/** Writes one line (and the stack trace of t, if any) when the level is enabled. */
	private void log(int level, Throwable t, String msg, Object... params) {
		if(!isEnabled(level)) {
			return;
		}
		String text = StringUtil.format(msg, params);
		PrintStream out = Platform.getOutputStream();
		synchronized(out) {
			out.println(LEVEL_NAMES[level]+" ["+name+"] "+text);
			if(t!=null) {
				t.printStackTrace(out);
			}
		}
	}
}
