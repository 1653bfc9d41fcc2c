/*
 * Stand-in for the vendor's com.pelmerio.commons.tasks.TaskExecutor (not in this repository): runs a
 * task, now or on another thread, and reports to the callback.
 */
package com.pelmerio.commons.tasks;

import com.pelmerio.commons.util.Callback;

import java.util.Map;

public interface TaskExecutor<T> {

	void exec(Task<T> task, Map<String,Object> parameters, Callback<T> cb);
}
