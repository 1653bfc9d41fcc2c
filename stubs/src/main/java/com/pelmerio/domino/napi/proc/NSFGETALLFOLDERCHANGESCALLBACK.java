/* Stand-in for the vendor's native binding (not in this repository): the callback of
 * NSFGetAllFolderChanges, with ID tables of the notes added to and removed from a folder (0 if none). */
package com.pelmerio.domino.napi.proc;

import com.pelmerio.domino.napi.DominoException;

public interface NSFGETALLFOLDERCHANGESCALLBACK {
	short callback(long unidPtr, long addedNoteTable, long removedNoteTable) throws DominoException;
}
