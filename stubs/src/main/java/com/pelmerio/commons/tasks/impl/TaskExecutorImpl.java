/*
 * Stand-in for the vendor's com.pelmerio.commons.tasks.impl.TaskExecutorImpl (not in this repository):
 * a TaskExecutor that runs the task in the calling thread; asynchronous executors override exec and
 * call execTaskSync on their own thread.
 */
package com.pelmerio.commons.tasks.impl;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.tasks.Task;
import com.pelmerio.commons.tasks.TaskExecutor;
import com.pelmerio.commons.tasks.TaskExecutorContext;
import com.pelmerio.commons.tasks.TaskProgress;
import com.pelmerio.commons.util.Callback;

import java.util.Map;

public class TaskExecutorImpl<T> implements TaskExecutor<T> {

	@Override
	public void exec(Task<T> task, Map<String,Object> parameters, Callback<T> cb) {
		execTaskSync(task, cb, parameters);
	}

	/**
	 * Runs the task here and reports its result or failure to the callback (a failure without a
	 * callback is logged). Returns whether the task succeeded.
	 */
	protected boolean execTaskSync(Task<T> task, Callback<T> cb, Map<String,Object> parameters) {
		T result;
		try {
			result = task.execute(new TaskExecutorContext(new TaskProgress()));
		} catch(Throwable t) {
			if(cb!=null) {
				cb.failure(t);
			} else {
				Platform.log(t, "Task {0} failed", task); //$NON-NLS-1$
			}
			return false;
		}
		if(cb!=null) {
			cb.success(result);
		}
		return true;
	}
}
