/* Stand-in for the vendor's native binding (not in this repository): the bytes of a user data item. */
package com.pelmerio.domino.napi.wrap;

public class NSFUserData {
	private final byte[] data;

	public NSFUserData(byte[] data) {
		this.data = data;
	}

	public byte[] getData() {
		return data;
	}
}
