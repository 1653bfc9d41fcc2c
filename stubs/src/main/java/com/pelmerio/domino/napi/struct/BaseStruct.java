/* Stand-in for the vendor's native binding (not in this repository): a C structure in "native"
 * memory. An owning struct allocates a byte buffer in the handle table of C (freed by free()); a view
 * reads a part of another struct's bytes and owns nothing. Values are little-endian. */
package com.pelmerio.domino.napi.struct;

import com.pelmerio.domino.napi.c.C;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class BaseStruct {
	static boolean traceCreation;

	protected final byte[] data;
	protected final int offset;
	private final long ptr;
	private boolean freed;

	protected BaseStruct(int size) {
		data = new byte[size];
		offset = 0;
		ptr = C.alloc(data);
		SMM.count.incrementAndGet();
		NativeAllocationTracer.track(this, traceCreation);
	}

	protected BaseStruct(byte[] data, int offset) {
		this.data = data;
		this.offset = offset;
		ptr = 0;
	}

	public static void setTraceCreation(boolean trace) {
		traceCreation = trace;
	}

	public long getDataPtr() {
		return ptr;
	}

	public boolean isFreed() {
		return freed;
	}

	public void free() {
		if(ptr!=0 && !freed) {
			freed = true;
			C.free(ptr);
			SMM.count.decrementAndGet();
			NativeAllocationTracer.untrack(this);
		}
	}

	protected ByteBuffer buf() {
		ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
		b.position(offset);
		return b.slice().order(ByteOrder.LITTLE_ENDIAN);
	}
}
