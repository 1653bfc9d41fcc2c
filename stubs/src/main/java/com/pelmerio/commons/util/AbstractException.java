/*
 * Stand-in for the vendor's com.pelmerio.commons.util.AbstractException (not in this repository): the
 * base of the platform's checked exceptions, whose message may hold {0}-style parameters, and the
 * JSON form of an exception.
 */
package com.pelmerio.commons.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import groovy.json.JsonOutput;

public abstract class AbstractException extends Exception {
	private static final long serialVersionUID = 1L;

	public AbstractException(Throwable cause) {
		super(cause);
	}

	public AbstractException(Throwable cause, String msg, Object... params) {
		super(StringUtil.format(msg, params), cause);
	}

	/**
	 * The exception as JSON text: {"class", "message", "stackTrace" (when stackTrace is true, one
	 * string per frame), "cause" (when causes is true, the same form for the cause)}.
	 */
	public static String exceptionAsJson(Throwable t, boolean stackTrace, boolean causes) {
		return JsonOutput.toJson(asMap(t, stackTrace, causes));
	}

	private static Map<String,Object> asMap(Throwable t, boolean stackTrace, boolean causes) {
		Map<String,Object> map = new LinkedHashMap<String,Object>();
		map.put("class", t.getClass().getName()); //$NON-NLS-1$
		map.put("message", t.getMessage()); //$NON-NLS-1$
		if(stackTrace) {
			List<String> frames = new ArrayList<String>();
			for(StackTraceElement e : t.getStackTrace()) {
				frames.add(e.toString());
			}
			map.put("stackTrace", frames); //$NON-NLS-1$
		}
		if(causes && t.getCause()!=null && t.getCause()!=t) {
			map.put("cause", asMap(t.getCause(), stackTrace, causes)); //$NON-NLS-1$
		}
		return map;
	}
}
