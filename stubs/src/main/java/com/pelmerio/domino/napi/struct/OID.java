/* Stand-in for the vendor's native binding (not in this repository): the originator ID of a note:
 * creation time (0), sequence number (8), sequence time (12). */
package com.pelmerio.domino.napi.struct;

public class OID extends BaseStruct {
	public OID(long created, int sequence, long sequenceTime) {
		super(20);
		buf().putLong(0, created).putInt(8, sequence).putLong(12, sequenceTime);
	}

	public int getSequence() {
		return buf().getInt(8);
	}

	public TIMEDATE getSequenceTime() {
		return new TIMEDATE(data, offset+12);
	}
}
