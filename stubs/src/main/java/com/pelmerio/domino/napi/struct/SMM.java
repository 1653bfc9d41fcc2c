/* Stand-in for the vendor's native binding (not in this repository): the struct memory manager, which
 * counts the owning structs not yet freed. */
package com.pelmerio.domino.napi.struct;

import java.util.concurrent.atomic.AtomicInteger;

public final class SMM {
	static final AtomicInteger count = new AtomicInteger();

	private SMM() {
	}

	public static int getCount() {
		return count.get();
	}
}
