/* Stand-in for the vendor's native binding (not in this repository): a note ID or UNID that names no note. */
package com.pelmerio.domino.napi.exceptions;

import com.pelmerio.domino.napi.DominoException;

public class InvalidNoteException extends DominoException {
	private static final long serialVersionUID = 1L;

	public InvalidNoteException(String message) {
		super(ERR_INVALID_NOTE, message);
	}
}
