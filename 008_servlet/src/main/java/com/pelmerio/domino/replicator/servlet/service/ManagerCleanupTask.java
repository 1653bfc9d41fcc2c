/*
 * Runs as a periodic pass that drops finished progress monitors from the replicator service's
 * manager once their last phase change is older than MONITOR_TIMEOUT. It does nothing while no
 * service instance exists.
 */
package com.pelmerio.domino.replicator.servlet.service;

import com.pelmerio.commons.tasks.Task;
import com.pelmerio.commons.tasks.TaskException;
import com.pelmerio.commons.tasks.TaskExecutorContext;
import com.pelmerio.commons.util.DateTimePeriod;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ManagerCleanupTask extends Task<Void> {
	
	public static final long MONITOR_TIMEOUT = DateTimePeriod.parsePeriod("1m");

	@Override
	public Void execute(TaskExecutorContext context) throws TaskException {
		PelmerioReplicatorService inst = PelmerioReplicatorService.instance;
		if(inst!=null) {
			// Iterates a copy because removeProgressMonitor changes the manager's collection
			// during the loop.
			List<DominoBeanTaskProgress> monitors = new ArrayList<DominoBeanTaskProgress>(inst.getActiveProgressMonitors());
			for(DominoBeanTaskProgress monitor : monitors) {
				if (monitor.isComplete()) {
					Date cutoff = new Date(System.currentTimeMillis() - MONITOR_TIMEOUT);
					// before() is strict: with cutoff = now - MONITOR_TIMEOUT, a monitor stamped
					// exactly at the cutoff is kept and removed on a later pass.
					if (monitor.getTypeUpdated().before(cutoff)) {
						inst.getManager().removeProgressMonitor(monitor);
					}
				}
			}
		}
		return null;
	}

}
