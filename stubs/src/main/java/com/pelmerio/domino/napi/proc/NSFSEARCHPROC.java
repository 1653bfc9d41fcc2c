/* Stand-in for the vendor's native binding (not in this repository): the callback of a database
 * search, given a pointer to a SEARCH_MATCH. */
package com.pelmerio.domino.napi.proc;

import com.pelmerio.domino.napi.DominoException;

public interface NSFSEARCHPROC {
	short callback(long matchPtr, long summaryBufferPtr) throws DominoException;
}
