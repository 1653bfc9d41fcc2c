/*
 * Stand-in for the vendor's com.pelmerio.commons.tasks.SplitterTaskProgress (not in this repository):
 * passes init and begin/update/end on to several receivers; a stop request from any of them counts.
 */
package com.pelmerio.commons.tasks;

public class SplitterTaskProgress extends TaskProgress {

	private final TaskProgress[] targets;

	public SplitterTaskProgress(TaskProgress... targets) {
		this.targets = targets;
	}

	@Override
	public void init(String title, String message) {
		super.init(title, message);
		for(TaskProgress t : targets) {
			t.init(title, message);
		}
	}

	@Override
	public void beginTask(int estimated, Object status) {
		for(TaskProgress t : targets) {
			t.beginTask(estimated, status);
		}
	}

	@Override
	public boolean updateTask(int processed, Object status) {
		boolean stop = false;
		for(TaskProgress t : targets) {
			stop |= t.updateTask(processed, status);
		}
		return stop;
	}

	@Override
	public void endTask(int processed, Object status) {
		for(TaskProgress t : targets) {
			t.endTask(processed, status);
		}
	}
}
