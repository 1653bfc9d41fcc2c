/* Stand-in for the vendor's native binding (not in this repository): the instance ID of a note in a
 * file: File time (0), Note time (8, last write in this file), note ID (16). */
package com.pelmerio.domino.napi.struct;

public class GLOBALINSTANCEID extends BaseStruct {
	GLOBALINSTANCEID(byte[] data, int offset) {
		super(data, offset);
	}

	public TIMEDATE getNote() {
		return new TIMEDATE(data, offset+8);
	}

	public int getNoteId() {
		return buf().getInt(16);
	}
}
