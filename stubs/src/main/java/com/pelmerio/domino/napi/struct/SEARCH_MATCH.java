/* Stand-in for the vendor's native binding (not in this repository): what a database search hands to
 * its callback: GLOBALINSTANCEID (0), note class (20, high bit for deletion stubs), flags (22, bit 1
 * when the note matches the formula). */
package com.pelmerio.domino.napi.struct;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SEARCH_MATCH extends BaseStruct {
	public static final int sizeOf = 24;

	public SEARCH_MATCH() {
		super(sizeOf);
	}

	/** The bytes of a match, as the search writes them to native memory. */
	public static byte[] encode(long fileTime, long noteTime, int noteId, int noteClass, int retFlags) {
		ByteBuffer b = ByteBuffer.allocate(sizeOf).order(ByteOrder.LITTLE_ENDIAN);
		b.putLong(fileTime).putLong(noteTime).putInt(noteId).putShort((short)noteClass).put((byte)retFlags);
		return b.array();
	}

	public GLOBALINSTANCEID getId() {
		return new GLOBALINSTANCEID(data, offset);
	}

	public short getNoteClass() {
		return buf().getShort(20);
	}

	public byte getSERetFlags() {
		return buf().get(22);
	}
}
