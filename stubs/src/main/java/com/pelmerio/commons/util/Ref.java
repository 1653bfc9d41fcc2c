/*
 * Stand-in for the vendor's com.pelmerio.commons.util.Ref (not in this repository): a holder of one
 * value, e.g. for an inner class to set.
 */
package com.pelmerio.commons.util;

public class Ref<T> {

	private T value;

	public T get() {
		return value;
	}

	public void set(T value) {
		this.value = value;
	}
}
