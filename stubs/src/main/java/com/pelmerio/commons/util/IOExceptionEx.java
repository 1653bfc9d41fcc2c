/*
 * Stand-in for the vendor's com.pelmerio.commons.util.IOExceptionEx (not in this repository): an
 * IOException that wraps another exception.
 */
package com.pelmerio.commons.util;

import java.io.IOException;

public class IOExceptionEx extends IOException {
	private static final long serialVersionUID = 1L;

	public IOExceptionEx(Throwable cause) {
		super(cause);
	}
}
