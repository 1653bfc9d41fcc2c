/* Stand-in for the vendor's native binding (not in this repository): the callback of IDEnumerate. */
package com.pelmerio.domino.napi.proc;

import com.pelmerio.domino.napi.DominoException;

public interface IDENUMERATEPROC {
	short callback(int noteID) throws DominoException;
}
