/*
 * Stand-in for the vendor's com.pelmerio.commons.util.CallbackImpl (not in this repository): a
 * Callback that ignores the result and logs a failure; subclasses override what they need.
 */
package com.pelmerio.commons.util;

import com.pelmerio.commons.Platform;

public class CallbackImpl<T> implements Callback<T> {

	@Override
	public Object success(T value) {
		return null;
	}

	@Override
	public void failure(Throwable t) {
		Platform.log(t);
	}
}
