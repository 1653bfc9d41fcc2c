/* Stand-in for the vendor's com.pelmerio.jsonstore.replication.ReplicationOptions (not in this repository): the
 * options of a replication: the profile (settings and report) and the progress receiver. */
package com.pelmerio.jsonstore.replication;

import com.pelmerio.commons.tasks.TaskProgress;

public class ReplicationOptions {
	private ReplicationProfile profile = new ReplicationProfile();
	private TaskProgress replicationProgress;

	public ReplicationProfile getProfile() {
		return profile;
	}

	public void setProfile(ReplicationProfile profile) {
		this.profile = profile;
	}

	public TaskProgress getReplicationProgress() {
		return replicationProgress;
	}

	public void setReplicationProgress(TaskProgress replicationProgress) {
		this.replicationProgress = replicationProgress;
	}
}
