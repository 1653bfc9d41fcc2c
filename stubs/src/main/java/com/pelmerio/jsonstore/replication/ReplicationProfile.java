/* Stand-in for the vendor's com.pelmerio.jsonstore.replication.ReplicationProfile (not in this repository): the
 * settings of a replication and its report: how many documents were created, updated, deleted, skipped or failed,
 * summed over the runs (push, pull) that used it. */
package com.pelmerio.jsonstore.replication;

import com.pelmerio.commons.json.JsonObject;

public class ReplicationProfile {
	private boolean disableSocial;
	private final JsonObject report = JsonObject.of("created", 0, "updated", 0, "deleted", 0, "skipped", 0, "errors", 0);

	/** Leaves out the users' own data (social data) of the documents. */
	public void setDisableSocial(boolean disableSocial) {
		this.disableSocial = disableSocial;
	}

	public boolean isDisableSocial() {
		return disableSocial;
	}

	/** The counts by outcome: "created", "updated", "deleted", "skipped", "errors". */
	public JsonObject getReport() {
		return report;
	}

	synchronized void count(String outcome) {
		report.put(outcome, report.getInt(outcome) + 1);
	}

	@Override
	public String toString() {
		return report.toString();
	}
}
