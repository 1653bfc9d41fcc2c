/* Stand-in for the vendor's native binding (not in this repository): the header of an attached file:
 * file modification time (0) and size (8). */
package com.pelmerio.domino.napi.struct;

public class FILEOBJECT extends BaseStruct {
	public FILEOBJECT(long modified, long size) {
		super(16);
		buf().putLong(0, modified).putLong(8, size);
	}

	public TIMEDATE getFileModified() {
		return new TIMEDATE(data, offset);
	}
}
