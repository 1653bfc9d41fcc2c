/* Stand-in for IBM's com.ibm.domino.napi.NException (not in this repository): an error of IBM's native helpers. */
package com.ibm.domino.napi;

public class NException extends Exception {
	private static final long serialVersionUID = 1L;

	public NException(String message) {
		super(message);
	}
}
