/* Stand-in for the vendor's com.pelmerio.jsonstore.replication.ConsoleReplicationProgress (not in this repository):
 * prints a replication's progress on the platform console. */
package com.pelmerio.jsonstore.replication;

import com.pelmerio.commons.tasks.SplitterTaskProgress;
import com.pelmerio.commons.tasks.TaskProgress;

public class ConsoleReplicationProgress extends SplitterTaskProgress {
	public ConsoleReplicationProgress() {
		super(TaskProgress.CONSOLE_PROGRESS);
		init("Replication", "");
	}
}
