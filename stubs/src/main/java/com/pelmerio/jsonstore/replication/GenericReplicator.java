/* Stand-in for the vendor's com.pelmerio.jsonstore.replication.GenericReplicator (not in this repository): a
 * BaseReplicator with a given logger; with trace on, every source and target call is logged (debug). */
package com.pelmerio.jsonstore.replication;

import com.pelmerio.commons.log.Logger;
import com.pelmerio.jsonstore.replication.impl.LoggingReplicationSourceWrapper;
import com.pelmerio.jsonstore.replication.impl.LoggingReplicationTargetWrapper;
import com.pelmerio.jsonstore.replication.impl.ReplicationSource;
import com.pelmerio.jsonstore.replication.impl.ReplicationTarget;

public class GenericReplicator extends BaseReplicator {
	private final Logger logger;
	private boolean trace;

	public GenericReplicator(ReplicatorFactory source, ReplicatorFactory target, Logger logger) {
		super(source, target);
		this.logger = logger;
	}

	public void setTrace(boolean trace) {
		this.trace = trace;
	}

	@Override
	public Logger getLogger() {
		return logger;
	}

	@Override
	public ReplicationSource wrapSource(ReplicationSource source) {
		return trace && logger != null ? new LoggingReplicationSourceWrapper(source, logger) : source;
	}

	@Override
	public ReplicationTarget wrapTarget(ReplicationTarget target) {
		return trace && logger != null ? new LoggingReplicationTargetWrapper(target, logger) : target;
	}
}
