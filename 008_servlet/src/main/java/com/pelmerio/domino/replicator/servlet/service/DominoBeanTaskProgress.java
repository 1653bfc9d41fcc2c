/*
 * Holds the live state of one replicator run for display and cleanup: its phase (Type), a status
 * string, estimated and processed counts, and an optional rerun request. The TaskProgress
 * callbacks notify, beginTask, updateTask and endTask overwrite the status and counts, and endTask
 * moves the phase to PROCESSING. setType records when the phase last changed, and cleanup code
 * compares that time against a timeout once the phase is COMPLETE or CANCELED.
 */
package com.pelmerio.domino.replicator.servlet.service;

import com.pelmerio.commons.tasks.TaskProgress;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.domino.replicator.schedule.ReplicatorSchedule;
import com.pelmerio.domino.replicator.util.ReplicationTrigger;

import java.util.Date;

public class DominoBeanTaskProgress extends TaskProgress {

	public enum Type {
		SETUP,
		CLEAR,
		DEPLOY,
		REPLICATE,
		PROCESSING,
		COMPLETE,
		CANCELED;

		/**
		 * Only CLEAR yields false; every other constant yields true, including COMPLETE and
		 * CANCELED.
		 */
		public boolean isReplicationType() {
			switch (this) {
			case CLEAR:
				return false;
			default:
				return true;
			}
		}
	}

	private String status;
	private int estimated;
	private int processed;
	private Thread thread;

	private final ReplicationTrigger trigger;
	private final ReplicatorSchedule schedule;
	private final Date started = new Date();

	private Type type;
	/**
	 * Stays 0 until setType is first called, because the constructor assigns type directly; until
	 * then getTypeUpdated returns the epoch start.
	 */
	private long typeUpdated;
	private ReplicationTrigger rerunRequested;

	public DominoBeanTaskProgress(Thread thread, ReplicationTrigger trigger, ReplicatorSchedule schedule, Type type) {
		this.thread = thread;
		this.trigger = trigger;
		this.schedule = schedule;
		this.type = type;
	}
	
	public Thread getThread() {
		return thread;
	}

	public Type getType() {
		return type;
	}

	public boolean isComplete() {
		return type==Type.CANCELED || type==Type.COMPLETE;
	}

	public void setType(Type type) {
		this.type = type;
		this.typeUpdated = System.currentTimeMillis();
	}

	public Date getTypeUpdated() {
		return new Date(typeUpdated);
	}

	public ReplicationTrigger getTrigger() {
		return trigger;
	}

	public String getStatus() {
		return status;
	}

	public int getEstimated() {
		return estimated;
	}

	public int getProcessed() {
		return processed;
	}

	public Date getStarted() {
		return new Date(started.getTime());
	}

	public ReplicatorSchedule getSchedule() {
		return schedule;
	}

	@Override
	public void notify(Object notified) {
		status = StringUtil.toString(notified);
	}

	@Override
	public void beginTask(int estimated, Object status) {
		this.estimated = estimated;
		// Resetting processed keeps a count from an earlier task from showing against the new
		// estimate.
		processed = 0;
		this.status = StringUtil.toString(status);
	}

	@Override
	public boolean updateTask(int processed, Object status) {
		this.processed = processed;
		this.status = StringUtil.toString(status);
		return false;
	}

	@Override
	public void endTask(int processed, Object status) {
		// Goes through setType so that the switch to PROCESSING gets a timestamp.
		setType(Type.PROCESSING);
		this.processed = processed;
		this.status = StringUtil.toString(status);
	}

	/**
	 * Marks this instance to be re-run with the given trigger.
	 */
	public void requestRerun(ReplicationTrigger trigger) {
		this.rerunRequested = trigger;
	}

	public ReplicationTrigger getRerunRequested() {
		return this.rerunRequested;
	}

	/**
	 * Clears any pending rerun trigger; getRerunRequested returns null afterwards until
	 * requestRerun is called again.
	 */
	void beginRerun() {
		this.rerunRequested = null;
	}
}
