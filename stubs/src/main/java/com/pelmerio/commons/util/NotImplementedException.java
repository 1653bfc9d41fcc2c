/*
 * Stand-in for the vendor's com.pelmerio.commons.util.NotImplementedException (not in this
 * repository): thrown by an operation that is not implemented; the message may hold {0}-style
 * parameters.
 */
package com.pelmerio.commons.util;

public class NotImplementedException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public NotImplementedException() {
		super("Not implemented"); //$NON-NLS-1$
	}

	public NotImplementedException(String msg, Object... params) {
		super(StringUtil.format(msg, params));
	}
}
