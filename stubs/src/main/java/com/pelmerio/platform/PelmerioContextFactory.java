/* Stand-in for the vendor's com.pelmerio.platform.PelmerioContextFactory (not in this repository): the platform
 * service that holds each thread's stack of Pelmerio contexts. The stack is shared by all factory instances (the
 * platform may hand out a new one on each lookup). */
package com.pelmerio.platform;

import java.util.ArrayDeque;
import java.util.Deque;

public class PelmerioContextFactory {
	private static final ThreadLocal<Deque<PelmerioContext>> stack = ThreadLocal.withInitial(ArrayDeque::new);

	public PelmerioContext find() {
		return stack.get().peek();
	}

	public void push(PelmerioContext context) {
		stack.get().push(context);
	}

	public void pop() {
		stack.get().pop();
	}
}
