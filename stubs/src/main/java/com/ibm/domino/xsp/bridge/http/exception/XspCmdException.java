/* Stand-in for IBM's com.ibm.domino.xsp.bridge.http.exception.XspCmdException (not in this repository): a failure
 * of the HTTP task's native request/response calls. */
package com.ibm.domino.xsp.bridge.http.exception;

public class XspCmdException extends Exception {
	private static final long serialVersionUID = 1L;

	public XspCmdException(Throwable cause) {
		super(cause);
	}
}
