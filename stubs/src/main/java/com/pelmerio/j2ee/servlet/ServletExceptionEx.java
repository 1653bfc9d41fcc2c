/* Stand-in for the vendor's com.pelmerio.j2ee.servlet.ServletExceptionEx (not in this repository): a servlet
 * exception with a cause and a {0}-style message. */
package com.pelmerio.j2ee.servlet;

import com.pelmerio.commons.util.StringUtil;

import javax.servlet.ServletException;

public class ServletExceptionEx extends ServletException {
	private static final long serialVersionUID = 1L;

	public ServletExceptionEx(Throwable cause, String message, Object... params) {
		super(StringUtil.format(message, params), cause);
	}
}
