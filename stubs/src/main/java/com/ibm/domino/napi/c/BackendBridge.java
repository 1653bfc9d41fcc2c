/* Stand-in for IBM's com.ibm.domino.napi.c.BackendBridge (not in this repository): the native handle of
 * a lotus.domino Document's working copy, so that native code reads and writes the same note. */
package com.ibm.domino.napi.c;

import lotus.domino.Document;
import lotus.domino.local.DocumentImpl;

public class BackendBridge {
	public static long getDocumentHandleRW(Document document) {
		return ((DocumentImpl)document).getHandle();
	}
}
