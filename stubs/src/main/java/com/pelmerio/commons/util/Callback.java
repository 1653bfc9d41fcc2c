/*
 * Stand-in for the vendor's com.pelmerio.commons.util.Callback (not in this repository): receives the
 * result of an asynchronous operation, or its failure.
 */
package com.pelmerio.commons.util;

public interface Callback<T> {

	Object success(T value);

	void failure(Throwable t);
}
