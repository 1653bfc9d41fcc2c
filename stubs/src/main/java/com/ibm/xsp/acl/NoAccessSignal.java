/* Stand-in for IBM's com.ibm.xsp.acl.NoAccessSignal (not in this repository): thrown when the current user may
 * not open a database. */
package com.ibm.xsp.acl;

public class NoAccessSignal extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public NoAccessSignal(String message) {
		super(message);
	}
}
