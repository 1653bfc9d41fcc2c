/* Stand-in for the vendor's com.pelmerio.jsonstore.replication.ReplicatorLocal (not in this repository): a
 * BaseReplicator between a local side and another (such as the changes posted to an HTTP update service). */
package com.pelmerio.jsonstore.replication;

public class ReplicatorLocal extends BaseReplicator {
	public ReplicatorLocal(ReplicatorFactory source, ReplicatorFactory target) {
		super(source, target);
	}
}
