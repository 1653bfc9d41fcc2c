/*
 * Stand-in for the vendor's com.pelmerio.commons.security.acl.UserException (not in this
 * repository): a failure of the user directory; the message may hold {0}-style parameters.
 */
package com.pelmerio.commons.security.acl;

import com.pelmerio.commons.util.AbstractException;

public class UserException extends AbstractException {
	private static final long serialVersionUID = 1L;

	public UserException(Throwable cause) {
		super(cause);
	}

	public UserException(Throwable cause, String msg, Object... params) {
		super(cause, msg, params);
	}
}
