/*
 * Stand-in for the vendor's com.pelmerio.commons.tasks.TaskException (not in this repository): the
 * failure of a task; the message may hold {0}-style parameters.
 */
package com.pelmerio.commons.tasks;

import com.pelmerio.commons.util.AbstractException;

public class TaskException extends AbstractException {
	private static final long serialVersionUID = 1L;

	public TaskException(Throwable cause) {
		super(cause);
	}

	public TaskException(Throwable cause, String msg, Object... params) {
		super(cause, msg, params);
	}
}
