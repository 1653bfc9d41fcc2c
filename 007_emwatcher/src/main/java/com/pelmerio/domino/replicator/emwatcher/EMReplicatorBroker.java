/*
 * Runs a single loop that receives database paths from a named Domino message queue and triggers
 * replication for the schedule tied to each path. Each non-empty path goes to findSchedule. It
 * returns the first schedule that is EM-triggered, may run on this server, and has a definition
 * whose adapter's NSF name matches the path. stop() sets a flag that the loop reads between
 * messages. The session opened at the start is freed in the finally block however the loop ends.
 */
package com.pelmerio.domino.replicator.emwatcher;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.log.Logger;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.domino.Activator;
import com.pelmerio.domino.DominoPlatformLog;
import com.pelmerio.domino.jstore.basic.BasicDatabaseAdapter;
import com.pelmerio.domino.napi.DominoAPI;
import com.pelmerio.domino.napi.DominoException;
import com.pelmerio.domino.napi.DominoRuntimeException;
import com.pelmerio.domino.napi.util.DominoUtils;
import com.pelmerio.domino.napi.wrap.NSFMessageQueue;
import com.pelmerio.domino.napi.wrap.NSFSession;
import com.pelmerio.domino.replicator.ReplicatorAPI;
import com.pelmerio.domino.replicator.schedule.ReplicatorDefinition;
import com.pelmerio.domino.replicator.schedule.ReplicatorSchedule;
import com.pelmerio.domino.replicator.servlet.service.PelmerioReplicatorService;
import com.pelmerio.domino.replicator.util.ReplicationTrigger;

import java.util.List;
import java.util.Map;

public enum EMReplicatorBroker implements Runnable {
	INSTANCE;

	private static final Logger log = DominoPlatformLog.EM_LOG;

	/**
	 * Volatile so that a stop() call from another thread is seen by the loop in run.
	 */
	private volatile boolean stopped = false;

	public void stop() {
		if(log.isTraceEnabled()) {
			log.trace("{0}: Asked to stop", this.getClass().getSimpleName());
		}
		
		stopped = true;
	}

	@Override
	public void run() {
		if(log.isTraceEnabled()) {
			log.trace("{0}: Starting", this.getClass().getSimpleName());
		}
		
		NSFSession sess = new NSFSession(DominoAPI.get());
		try {

			NSFMessageQueue mq = sess.getMessageQueue(PelmerioReplicatorService.QUEUE_NAME, true);
			if(log.isDebugEnabled()) {
				log.debug("{0}: Opened message queue '{1}'", this.getClass().getSimpleName(), PelmerioReplicatorService.QUEUE_NAME);
			}

			// The flag is checked only before each take(), so stopping takes effect after the
			// current message is handled.
			while(!Thread.interrupted() && !stopped) {
				String dbPath = mq.take();
				
				if(log.isDebugEnabled()) {
					log.debug("{0}: Received dbPath '{1}'", this.getClass().getSimpleName(), dbPath);
				}
				
				// Null or empty messages are skipped without a lookup.
				if(StringUtil.isNotEmpty(dbPath)) {
					ReplicatorSchedule schedule = this.findSchedule(dbPath);
					if(schedule != null) {
						if(log.isDebugEnabled()) {
							log.debug("{0}: Triggering replication for schedule {1}", this.getClass().getSimpleName(), schedule);
						}
						PelmerioReplicatorService.triggerReplication(schedule, ReplicationTrigger.EM);
					}
				}
			}
		} catch(DominoRuntimeException e) {
			// Status 1126 means the message queue is shutting down
			if(e.getStatus() == 1126) {
				if(log.isTraceEnabled()) {
					log.trace("{0} shutting down", this.getClass().getSimpleName());
				}
			} else {
				if(log.isErrorEnabled()) {
					log.e(e, "Encountered unexpected exception while processing EM events");
				}
			}
			// Each catch returns, but sess.free() in the finally block still runs first.
			return;
		} catch(InterruptedException e) {
			if(log.isTraceEnabled()) {
				log.trace("{0} shutting down", this.getClass().getSimpleName());
			}
			return;
		} catch(Throwable e) {
			if(log.isErrorEnabled()) {
				log.e(e, "Encountered unexpected exception while processing EM events");
			}
			return;
		} finally {
			sess.free();
		}
	}

	private ReplicatorSchedule findSchedule(String dbPath) throws DominoException, JsonException {
		if(StringUtil.isEmpty(dbPath)) {
			return null;
		}
		try {
			Map<String, BasicDatabaseAdapter> adapters = ReplicatorAPI.getDatabaseAdaptersByName(false);

			// Both sides are normalized to forward slashes and compared ignoring case, so
			// "Apps\\Sales.nsf" matches "apps/sales.nsf".
			String testPath = dbPath.replace('\\', '/');

			List<ReplicatorSchedule> schedules = ReplicatorAPI.getAllReplicatorSchedules();
			for(ReplicatorSchedule schedule : schedules) {
				// Schedules are searched in list order and the first match returns, so later
				// matching schedules are not triggered for this path.
				if(schedule.isEmTriggered() && schedule.canRunOnServer(Activator.getDefault().getServerNameList())) {
					for(ReplicatorDefinition def : schedule.getDefinitions()) {
						String adapterName = def.getAdapterName();
						BasicDatabaseAdapter adapter = adapters.get(adapterName);
						if(adapter != null) {
							List<String> instanceIds = def.getInstanceIds();
							// A definition with instance IDs is matched against each instance's
							// NSF; one without uses the adapter's single NSF name.
							if(!instanceIds.isEmpty()) {
								for(String instanceId : instanceIds) {
									String nsfName = StringUtil.toString(adapter.getNsfName(instanceId)).replace('\\', '/');
									if(StringUtil.equalsIgnoreCase(nsfName, testPath)) {
										return schedule;
									}
								}
							} else {
								String nsfName = StringUtil.toString(adapter.getNsfName()).replace('\\', '/');
								if(StringUtil.equalsIgnoreCase(nsfName, testPath)) {
									return schedule;
								}
							}
						}
					}
				}
			}
			return null;
		} catch(DominoException e) {
			// A temporarily unavailable database yields no schedule, so the message is dropped and
			// the loop keeps running.
			if(DominoUtils.isDatabaseTemporarilyUnavailable(e)) {
				return null;
			}
			throw e;
		}
	}
}
