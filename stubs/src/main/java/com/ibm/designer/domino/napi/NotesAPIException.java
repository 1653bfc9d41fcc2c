/* Stand-in for IBM's com.ibm.designer.domino.napi.NotesAPIException (not in this repository). */
package com.ibm.designer.domino.napi;

public class NotesAPIException extends Exception {
	private static final long serialVersionUID = 1L;

	public NotesAPIException(String message, Throwable cause) {
		super(message, cause);
	}
}
