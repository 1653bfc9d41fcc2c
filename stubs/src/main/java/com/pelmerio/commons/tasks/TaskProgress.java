/*
 * Stand-in for the vendor's com.pelmerio.commons.tasks.TaskProgress (not in this repository): receives
 * the progress of a task: a title and message (init), then begin/update/end with counts and a status.
 * The base keeps the title and message and ignores the rest; CONSOLE_PROGRESS prints each step to
 * the platform console.
 */
package com.pelmerio.commons.tasks;

import com.pelmerio.commons.Platform;

public class TaskProgress {

	public static final TaskProgress CONSOLE_PROGRESS = new TaskProgress() {
		@Override
		public void beginTask(int estimated, Object status) {
			print(status, estimated>0 ? " (estimated "+estimated+")" : ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		@Override
		public boolean updateTask(int processed, Object status) {
			print(status, " ("+processed+")"); //$NON-NLS-1$ //$NON-NLS-2$
			return false;
		}
		@Override
		public void endTask(int processed, Object status) {
			print(status, " ("+processed+" processed)"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		private void print(Object status, String counts) {
			Platform.getOutputStream().println((getTitle()!=null ? getTitle()+": " : "")+status+counts); //$NON-NLS-1$ //$NON-NLS-2$
		}
	};

	private String title;
	private String message;

	public void init(String title, String message) {
		this.title = title;
		this.message = message;
	}

	public String getTitle() {
		return title;
	}

	public String getMessage() {
		return message;
	}

	public void notify(Object notified) {
	}

	public void beginTask(int estimated, Object status) {
	}

	/** Reports progress; returns true when the receiver asks the task to stop. */
	public boolean updateTask(int processed, Object status) {
		return false;
	}

	public void endTask(int processed, Object status) {
	}
}
