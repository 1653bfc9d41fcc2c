/*
 * Stand-in for IBM's com.ibm.commons.util.IteratorEnumeration (not in this repository): an
 * Enumeration over an Iterator, as the vendor's IteratorEnumeration stand-in.
 */
package com.ibm.commons.util;

import java.util.Iterator;

public class IteratorEnumeration<T> extends com.pelmerio.commons.iterators.IteratorEnumeration<T> {

	public IteratorEnumeration(Iterator<T> iterator) {
		super(iterator);
	}
}
