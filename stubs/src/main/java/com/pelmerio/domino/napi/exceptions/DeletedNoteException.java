/* Stand-in for the vendor's native binding (not in this repository): the note is a deletion stub. */
package com.pelmerio.domino.napi.exceptions;

import com.pelmerio.domino.napi.DominoException;

public class DeletedNoteException extends DominoException {
	private static final long serialVersionUID = 1L;

	public DeletedNoteException(String message) {
		super(ERR_NOTE_DELETED, message);
	}
}
