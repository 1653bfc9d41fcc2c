/* Stand-in for the vendor's native binding (not in this repository): while TRACE_OBJECTS is on, keeps
 * the native objects and structs not yet freed, so that dump() can list the leaks (with the stack of
 * their creation when creation tracing is on). */
package com.pelmerio.domino.napi.struct;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

public final class NativeAllocationTracer {
	public static boolean TRACE_OBJECTS;
	private static final Map<Object,Throwable> live = Collections.synchronizedMap(new IdentityHashMap<Object,Throwable>());

	private NativeAllocationTracer() {
	}

	public static void track(Object o, boolean withStack) {
		if(TRACE_OBJECTS) {
			live.put(o, withStack ? new Throwable("Created here") : null);
		}
	}

	public static void untrack(Object o) {
		live.remove(o);
	}

	public static void dump() {
		synchronized(live) {
			System.out.println("Native objects not freed: "+live.size());
			for(Map.Entry<Object,Throwable> e : live.entrySet()) {
				System.out.println("  "+e.getKey().getClass().getName()+"@"+Integer.toHexString(System.identityHashCode(e.getKey())));
				if(e.getValue()!=null) {
					e.getValue().printStackTrace(System.out);
				}
			}
		}
	}
}
