/* Stand-in for the vendor's native binding (not in this repository): an object backed by "native"
 * resources. Freeing an object frees the objects opened from it (a session frees its databases...). */
package com.pelmerio.domino.napi.wrap;

import com.pelmerio.domino.napi.struct.NativeAllocationTracer;

import java.util.ArrayList;
import java.util.List;

public abstract class NSFBase {
	private static boolean traceCreation;

	private final NSFBase parentObject;
	private final List<NSFBase> children = new ArrayList<NSFBase>();
	private boolean freed;

	protected NSFBase(NSFBase parentObject) {
		this.parentObject = parentObject;
		if(parentObject!=null) {
			synchronized(parentObject.children) {
				parentObject.children.add(this);
			}
		}
		NativeAllocationTracer.track(this, traceCreation);
	}

	public static void setTraceCreation(boolean trace) {
		traceCreation = trace;
	}

	public void free() {
		if(freed) {
			return;
		}
		freed = true;
		List<NSFBase> copy;
		synchronized(children) {
			copy = new ArrayList<NSFBase>(children);
		}
		for(NSFBase child : copy) {
			child.free();
		}
		if(parentObject!=null) {
			synchronized(parentObject.children) {
				parentObject.children.remove(this);
			}
		}
		NativeAllocationTracer.untrack(this);
		release();
	}

	/** Releases what this object holds in the handle table. */
	protected void release() {
	}

	public boolean isFreed() {
		return freed;
	}

	/** The number of objects opened from this one (at any depth) and not freed. */
	public int getChildObjectCount() {
		int n = 0;
		synchronized(children) {
			for(NSFBase c : children) {
				n += 1+c.getChildObjectCount();
			}
		}
		return n;
	}
}
