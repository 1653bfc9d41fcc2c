/*
 * Stand-in for the vendor's com.pelmerio.commons.iterators.IteratorEnumeration (not in this
 * repository): an Enumeration over an Iterator.
 */
package com.pelmerio.commons.iterators;

import java.util.Enumeration;
import java.util.Iterator;

public class IteratorEnumeration<T> implements Enumeration<T> {

	private final Iterator<T> iterator;

	public IteratorEnumeration(Iterator<T> iterator) {
		this.iterator = iterator;
	}

	@Override
	public boolean hasMoreElements() {
		return iterator.hasNext();
	}

	@Override
	public T nextElement() {
		return iterator.next();
	}
}
