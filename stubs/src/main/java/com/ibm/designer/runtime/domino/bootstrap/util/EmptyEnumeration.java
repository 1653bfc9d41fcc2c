/* Stand-in for IBM's com.ibm.designer.runtime.domino.bootstrap.util.EmptyEnumeration (not in this repository): the
 * shared enumeration of nothing. */
package com.ibm.designer.runtime.domino.bootstrap.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

public final class EmptyEnumeration implements Enumeration<Object> {
	private static final EmptyEnumeration INSTANCE = new EmptyEnumeration();

	public static EmptyEnumeration getInstance() {
		return INSTANCE;
	}

	@Override
	public boolean hasMoreElements() {
		return false;
	}

	@Override
	public Object nextElement() {
		throw new NoSuchElementException();
	}
}
